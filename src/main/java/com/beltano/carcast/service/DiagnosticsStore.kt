/*
 * Writes each diagnostics JSON dump to a new file named by its local timestamp, to the second, and
 * reads the newest one back.
 */
package com.beltano.carcast.service

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Persists diagnostics dumps as timestamped JSON files under
 *  `Android/data/<pkg>/files/diag/`. */
class DiagnosticsStore(context: Context) {

    private val folder = File(context.getExternalFilesDir(null), "diag")

    fun save(json: String): File {
        folder.mkdirs()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        return File(folder, "$stamp.json").apply { writeText(json) }
    }

    /**
     * Names in yyyyMMdd-HHmmss form sort in time order, so the greatest name is the newest; yields
     * null if the folder is absent or empty.
     */
    fun latest(): String? = folder.listFiles()
        ?.maxByOrNull { it.name }
        ?.readText()
}
