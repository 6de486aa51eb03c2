/*
 * Tracks the press time of each volume key from text event lines and reports a combo once per
 * joint press.
 */
package com.beltano.carcast.privileged

import kotlin.math.abs

// 입력 이벤트 줄에서 음량 올림·내림 버튼을 함께 누른 콤보를 판정하는 상태 기계.
// 두 버튼이 눌린 시각의 차가 WINDOW_MS 이하이면 콤보로 본다.
// fired 플래그는 두 버튼이 모두 올라갈 때까지 유지되어 같은 누름에서 재발행하지 않는다.
class VolumeCombo(private val now: () -> Long = System::currentTimeMillis) {

    private var upAt = NEVER
    private var downAt = NEVER
    private var fired = false

    // 콤보 완성 시 true 반환. 쌍을 이루는 순간 fired를 세워 둘 다 해제되기 전까지 재발행하지 않음.
    fun onLine(line: String): Boolean {
        // Matching is by substring, so a line containing both markers counts as a press.
        val pressed = line.contains(" DOWN")
        val released = line.contains(" UP")
        if (!pressed && !released) return false           // 누름·뗌이 아닌 줄은 관여 안 함
        when {
            // Example: VOLUMEUP is pressed at 1000 and VOLUMEDOWN at 1250; the difference of 250
            // is within 300, so the combo fires. A press at 1400 would give 400 and not fire.
            line.contains("KEY_VOLUMEUP") -> upAt = if (pressed) now() else NEVER
            line.contains("KEY_VOLUMEDOWN") -> downAt = if (pressed) now() else NEVER
            else -> return false
        }
        // Releasing only one key keeps fired set.
        if (upAt == NEVER && downAt == NEVER) fired = false   // 둘 다 완전히 올라가면 풀기
        return if (upAt != NEVER && downAt != NEVER && !fired &&
            abs(upAt - downAt) <= WINDOW_MS
        ) {
            fired = true; true
        } else false
    }

    private companion object {
        /**
         * This sentinel assumes now() never returns -1.
         */
        const val NEVER = -1L

        const val WINDOW_MS = 300L
    }
}
