/*
 * Stand-in for the phone's audio capture, whose Robolectric shadow answers every read at once: each
 * read blocks for the real time that its bytes cover at the record's sample rate and channel count
 * (16-bit samples) and gives silence, as a capture does while nothing plays.
 */
package com.beltano.carcast.stubs

import org.robolectric.shadows.ShadowAudioRecord

object StandInAudioCapture {
    fun install() = ShadowAudioRecord.setSourceProvider { record ->
        val bytesPerSecond = record.sampleRate * record.channelCount * BYTES_PER_SAMPLE
        object : ShadowAudioRecord.AudioRecordSource {
            private var dueNs = System.nanoTime()

            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                dueNs += size * 1_000_000_000L / bytesPerSecond
                val waitNs = dueNs - System.nanoTime()
                if (waitNs > 0) Thread.sleep(waitNs / 1_000_000, (waitNs % 1_000_000).toInt())
                audioData.fill(0, offset, offset + size)
                return size
            }
        }
    }

    private const val BYTES_PER_SAMPLE = 2
}
