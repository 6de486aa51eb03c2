/*
 * Keeps a lifetime byte total in private SharedPreferences, adding each session's positive count
 * to the stored sum.
 */
package com.beltano.carcast.service

import android.content.Context
import androidx.core.content.edit

/** Lifetime byte counter, accumulated across sessions so "usage" survives restarts. */
class UsageStore(context: Context) {

    private val prefs = context.getSharedPreferences("usage", Context.MODE_PRIVATE)

    fun total(): Long = prefs.getLong(KEY_TOTAL, 0)

    fun add(bytes: Long) {
        // Zero or negative counts leave the stored total unchanged.
        if (bytes <= 0) return
        prefs.edit { putLong(KEY_TOTAL, total() + bytes) }
    }

    private companion object {
        const val KEY_TOTAL = "total_bytes"
    }
}
