/*
 * How the app reaches the car: Builtin uses the paired shell helper for independent displays and
 * input, Mirror casts the phone screen through screen capture. key is the stored preference value.
 */
package com.beltano.carcast.settings

enum class ConnectionMode(val key: String) {
    Builtin("builtin"),
    Mirror("mirror");

    companion object {
        /** An unknown or missing value falls back to Builtin, the first choice in the list. */
        fun of(key: String?): ConnectionMode = entries.find { it.key == key } ?: Builtin
    }
}
