/*
 * Gates connections on a six-digit PIN and accepts either the session PIN or any PIN the injected
 * lookup accepts. The lookup only runs for a non-null candidate that differs from the session PIN.
 * The failure count and lock time are shared, so checks are serialized.
 */
package com.beltano.carcast.net

import java.security.SecureRandom

/**
 * Checks the 6-digit PIN a connecting car presents.
 *
 * After [MAX_FAILURES] wrong attempts in a row, every check is refused for
 * [LOCK_MS] milliseconds.
 */
class PinGate(
    val pin: String = generate(),
    // Checks a presented wrong PIN against PINs remembered earlier.
    private val isRemembered: (String) -> Boolean = { false },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        const val MAX_FAILURES = 5
        const val LOCK_MS = 30_000L

        /**
         * nextInt gives 0 to 999999, and padding keeps leading zeros, so 42 becomes 000042.
         */
        fun generate(): String = SecureRandom().nextInt(1_000_000).toString().padStart(6, '0')
    }

    private var failures = 0
    private var lockedUntil = 0L

    /** True if [candidate] is this session's PIN or a remembered one. */
    @Synchronized
    fun check(candidate: String?): Boolean {
        // During a lockout even the correct PIN is refused, and the refusal is not counted.
        if (now() < lockedUntil) return false
        if (candidate == pin || (candidate != null && isRemembered(candidate))) {
            failures = 0
            return true
        }
        failures++
        if (failures >= MAX_FAILURES) {
            // The count restarts, so once the lock expires another five wrong attempts are needed
            // to lock again.
            failures = 0
            lockedUntil = now() + LOCK_MS
        }
        return false
    }
}
