/*
 * Turns a viewer's reported playback numbers into a value. parse returns null when fewer than five
 * fields are given or when any of fields 1 to 4 is not an integer. Field 0 and any extra fields
 * are ignored.
 */
package com.beltano.carcast.net

// Per-viewer playback health. Parsed from a split line whose fields 1 to 4
// hold <latencyAvgMs>,<latencyP95Ms>,<fps>,<dropped> as integers.
data class ViewerStats(
    val latencyAvgMs: Int,
    val latencyP95Ms: Int,
    val fps: Int,
    val droppedFrames: Int,
) {
    companion object {
        fun parse(parts: List<String>): ViewerStats? {
            if (parts.size < 5) return null
            return ViewerStats(
                latencyAvgMs = parts[1].toIntOrNull() ?: return null,
                latencyP95Ms = parts[2].toIntOrNull() ?: return null,
                fps = parts[3].toIntOrNull() ?: return null,
                droppedFrames = parts[4].toIntOrNull() ?: return null,
            )
        }
    }
}
