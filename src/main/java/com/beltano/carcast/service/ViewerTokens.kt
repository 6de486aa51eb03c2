/*
 * Issues random hex tokens to paired viewers, stores them as a string set in private preferences,
 * and checks presented tokens against that set until clear drops them all.
 */
package com.beltano.carcast.service

import android.content.Context
import androidx.core.content.edit
import java.security.SecureRandom

/**
 * Tokens for trusted (paired) viewers.
 *
 * Tokens persist in SharedPreferences, so a paired viewer stays valid across
 * process restarts until they are cleared.
 */
class ViewerTokens(context: Context) {

    private val prefs = context.getSharedPreferences("viewers", Context.MODE_PRIVATE)

    fun isValid(token: String): Boolean =
        (prefs.getStringSet(KEY, emptySet()) ?: emptySet()).contains(token)

    /** Mints a fresh token for a viewer that just paired successfully. */
    fun issue(): String {
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // 16 random bytes become 32 lowercase hex characters; byte 0x0A gives 0a.
        val token = bytes.joinToString("") { "%02x".format(it) }
        // plus builds a new set, because the set from getStringSet must not be modified.
        val next = (prefs.getStringSet(KEY, emptySet()) ?: emptySet()) + token
        prefs.edit { putStringSet(KEY, next) }
        return token
    }

    /** Forgets every paired viewer. */
    fun clear() = prefs.edit { remove(KEY) }

    private companion object {
        const val KEY = "tokens"
    }
}
