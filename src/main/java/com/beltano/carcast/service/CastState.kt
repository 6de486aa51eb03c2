/*
 * Keeps one process-wide CastStatus in a StateFlow that collectors read, while module code changes
 * it through update.
 */
package com.beltano.carcast.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Reactive, process-wide view of the running cast. */
object CastState {

    private val _status = MutableStateFlow(CastStatus())
    val status: StateFlow<CastStatus> = _status.asStateFlow()

    /**
     * The change lambda may run more than once under contention, so keep it free of side effects.
     */
    internal fun update(change: (CastStatus) -> CastStatus) = _status.update(change)
}
