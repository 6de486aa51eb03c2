/*
 * Reports only changes in the combined present state, giving callers one Start per arrival and one
 * ScheduleStop per departure.
 */
package com.beltano.carcast.automation

/** 차량 전원과 페어링된 Bluetooth 단말의 상태를 단일 자동 시작/종료 결정으로 합친다. */
class AutomationPolicy(
    private val usePower: Boolean,
    private val useBluetooth: Boolean,
) {
    enum class Decision { None, Start, ScheduleStop }

    private var power = false
    private var bluetooth = false
    private var present = false

    fun onPower(connected: Boolean): Decision {
        power = connected
        return evaluate()
    }

    fun onBluetooth(connected: Boolean): Decision {
        bluetooth = connected
        return evaluate()
    }

    private fun evaluate(): Decision {
        // Example: with usePower false and useBluetooth true, power true and bluetooth false give
        // false, so power alone never starts a session.
        val nextPresent = (usePower && power) || (useBluetooth && bluetooth)
        val wasPresent = present
        present = nextPresent
        return when {
            nextPresent && !wasPresent -> Decision.Start
            // Repeated events that leave presence unchanged, such as two connects in a row, fall
            // through to None.
            !nextPresent && wasPresent -> Decision.ScheduleStop
            else -> Decision.None
        }
    }
}
