/*
 * Picks the Android device name: a non-blank trimmed software value wins; otherwise user and host
 * come from properties, environment or build fields.
 */
package com.bravevik.kadb.cert.platform

import android.os.Build

internal fun defaultDeviceName(software: String?): String {
    software?.trim()?.takeIf(String::isNotEmpty)?.let { return it }

    val user = System.getProperty("user.name") ?: System.getenv("USER")
    val hostname = System.getenv("HOSTNAME") ?: Build.HOST ?: Build.DEVICE
    return formatDefaultDeviceName(user, hostname)
}
