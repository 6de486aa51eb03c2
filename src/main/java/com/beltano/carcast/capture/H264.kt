/*
 * Scans Annex B bytes for the first SPS NAL unit after a three-byte start code. It builds an avc1
 * codec string from the three bytes that follow the NAL header, or returns null when none is
 * found.
 */
package com.beltano.carcast.capture

object H264 {
    /** Converts the SPS to an RFC 6381 codec string. */
    fun codecString(annexB: ByteArray): String? {
        var index = 0
        // The bound keeps index + 6 inside the array. A four-byte start code still matches one
        // position later.
        while (index + 7 < annexB.size) {
            val startCode3 = annexB[index] == 0.toByte() &&
                annexB[index + 1] == 0.toByte() &&
                annexB[index + 2] == 1.toByte()
            if (startCode3 && (annexB[index + 3].toInt() and 31) == NAL_SPS) {
                // Example: bytes 0x42, 0xC0, 0x1F after the header give "avc1.42c01f".
                return "avc1." + (4..6).joinToString("") { offset ->
                    "%02x".format(annexB[index + offset])
                }
            }
            index++
        }
        return null
    }

    private const val NAL_SPS = 7
}
