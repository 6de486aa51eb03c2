/*
 * Builds a login@host label, replacing null or blank parts with unknown, e.g. " alice " and null
 * give alice@unknown.
 */
package com.bravevik.kadb.cert.platform

internal fun formatDefaultDeviceName(loginName: String?, hostName: String?): String {
    fun normalize(component: String?): String = component
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?: "unknown"

    return "${normalize(loginName)}@${normalize(hostName)}"
}
