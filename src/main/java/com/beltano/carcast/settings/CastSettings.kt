/*
 * Video and network settings read once from the default preferences: the HTTP port (HTTPS uses
 * port + 1), the long edge of the picture, frames per second and bitrate. List preferences store
 * strings, so each value is parsed with its default as fallback.
 */
package com.beltano.carcast.settings

import android.content.Context
import androidx.preference.PreferenceManager

data class CastSettings(
    val port: Int,
    val longEdge: Int,
    val fps: Int,
    val bitrateMbps: Int,
) {
    companion object {
        const val DEFAULT_PORT = 8080
        private const val MIN_PORT = 1024
        // HTTPS takes port + 1, so the last port leaves room for it.
        private const val MAX_PORT = 65534

        fun isValidPort(port: Int?): Boolean = port != null && port in MIN_PORT..MAX_PORT

        fun load(context: Context): CastSettings {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            fun number(key: String, default: Int) = prefs.getString(key, null)?.toIntOrNull() ?: default
            return CastSettings(
                port = number("port", DEFAULT_PORT).takeIf(::isValidPort) ?: DEFAULT_PORT,
                longEdge = number("long_edge", 1280),
                fps = number("fps", 30),
                bitrateMbps = number("bitrate", 4),
            )
        }
    }
}
