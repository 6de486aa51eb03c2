/*
 * Holds an encoded frame with its keyframe flag and writes a nine-byte header. Byte 0 is the flag,
 * and bytes 1 to 8 hold the capture time in microseconds, most significant byte first.
 */
package com.beltano.carcast.net

class VideoPacket(val key: Boolean, val packet: ByteArray) {
    companion object {
        const val HEADER_SIZE = 9
        private const val FLAG_KEY = 1
        fun writeHeader(target: ByteArray, key: Boolean, captureUs: Long) {
            target[0] = (if (key) FLAG_KEY else 0).toByte()
            repeat(8) { target[it + 1] = (captureUs ushr (56 - 8 * it)).toByte() }
        }
    }
}
