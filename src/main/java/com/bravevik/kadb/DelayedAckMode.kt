/*
 * Whether a connection advertises the delayed_ack feature. AOSP's adb leaves it off unless burst
 * mode is asked for.
 */
package com.bravevik.kadb

enum class DelayedAckMode(private val advertise: Boolean) {
    AOSP_DEFAULT(false);

    fun shouldAdvertiseDelayedAck(): Boolean = advertise
}
