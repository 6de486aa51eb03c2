package com.beltano.carcast.service

import com.beltano.carcast.net.ViewerStats

/** Snapshot of the cast, published through [CastState]. */
data class CastStatus(
    val running: Boolean = false,
    val independent: Boolean = false,
    val pin: String? = null,
    val httpPort: Int = 0,
    val tlsPort: Int = 0,
    val virtualAddress: Boolean = false,
    val viewers: Int = 0,
    val stats: ViewerStats? = null,
    val error: String? = null,
    val diagnosticsReceived: Int = 0,
    val sessionBytes: Long = 0,
)
