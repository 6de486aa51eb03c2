/*
 * Captures system audio as 20 ms PCM frames and publishes each frame to the hub as a packet with a
 * 9-byte header. Both start paths set the shared running flag and a stopCapture callback, then
 * start a daemon thread that loops while running is true. stop clears the flag and then runs the
 * callback. The shell path reads frames from a pipe supplied by the privileged service. The
 * projection path reads from an AudioRecord configured for playback capture.
 */
package com.beltano.carcast.engine

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.ParcelFileDescriptor
import android.util.Log
import com.beltano.carcast.net.VideoHub
import com.beltano.carcast.net.VideoPacket
import com.beltano.carcast.privileged.IPrivilegedService
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import kotlin.concurrent.thread

/**
 * 오디오 송출 — 시스템 오디오를 캡처해 허브로 방출한다.
 *
 * 두 경로:
 * - 특권 서비스: [startFromShell]이 서비스가 넘겨준 파이프에서 프레임을 읽어 방출한다.
 * - MediaProjection: [startFromProjection]의 AudioPlaybackCapture — USAGE_MEDIA/GAME/UNKNOWN
 *   용도의 재생만 캡처한다.
 *
 * 산출은 PCM 16비트 스테레오 48kHz, 프레임당 3840바이트(20ms). 각 패킷은 9바이트 헤더 뒤에
 * PCM을 싣는다.
 */
class AudioSource(private val hub: VideoHub) {

    @Volatile
    private var running = false
    /**
     * Replaced by each start call, so stop cleans up only the path that was started most recently.
     */
    private var stopCapture: () -> Unit = {}

    fun startFromShell(service: IPrivilegedService) {
        val pfd = service.startAudio(SAMPLE_RATE)
        running = true
        stopCapture = {
            runCatching { service.stopAudio() }
            runCatching { pfd.close() }
        }
        // The loop checks running only between frames, so a blocked readFully ends only when the
        // pipe delivers 3840 bytes, reaches its end or fails.
        thread(name = "audio-relay", isDaemon = true) {
            val input = DataInputStream(ParcelFileDescriptor.AutoCloseInputStream(pfd))
            val frame = ByteArray(FRAME_BYTES)
            try {
                while (running) {
                    input.readFully(frame)
                    publish(frame, FRAME_BYTES)
                }
            } catch (_: EOFException) {
                // End of the pipe is treated as a normal finish and only logged; the thread then
                // exits without retrying.
                Log.i(TAG, "오디오 파이프 끝")
            } catch (e: IOException) {
                Log.i(TAG, "오디오 파이프 오류: ${e.message}")
            }
        }
    }

    fun startFromProjection(projection: MediaProjection) {
        val config = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
            .build()
        val record = AudioRecord.Builder()
            .setAudioPlaybackCaptureConfig(config)
            .setAudioFormat(format)
            .setBufferSizeInBytes(FRAME_BYTES * 8)
            .build()
        running = true
        stopCapture = {}
        thread(name = "audio-capture", isDaemon = true) {
            val frame = ByteArray(FRAME_BYTES)
            record.startRecording()
            while (running) {
                // read may return fewer bytes than the frame size; a positive count is published
                // as is, zero is skipped, and a negative error code ends the loop.
                val n = record.read(frame, 0, frame.size)
                if (n < 0) break
                if (n > 0) publish(frame, n)
            }
            runCatching { record.stop() }
            // stop can fail if recording never started, so it is wrapped in runCatching; release
            // still runs afterwards in both cases.
            record.release()
        }
    }

    fun stop() {
        // The flag is cleared before the shell cleanup runs, so the relay loop does not start
        // another frame once the pipe closes.
        running = false
        stopCapture()
    }

    private fun publish(frame: ByteArray, count: Int) {
        // A new array is allocated per packet, so the next read into the reused frame buffer
        // cannot alter data already handed to the hub.
        val packet = ByteArray(VideoPacket.HEADER_SIZE + count)
        // The timestamp is in microseconds, nanoTime divided by 1000.
        VideoPacket.writeHeader(packet, true, System.nanoTime() / 1000)
        System.arraycopy(frame, 0, packet, VideoPacket.HEADER_SIZE, count)
        hub.publish(VideoPacket(true, packet))
    }

    private companion object {
        const val TAG = "CarCast"
        const val SAMPLE_RATE = 48000
        /**
         * 48000 / 50 = 960 samples per 20 ms × 2 bytes × 2 channels = 3840 bytes.
         */
        const val FRAME_BYTES = SAMPLE_RATE / 50 * 2 * 2 // 20ms · s16 · stereo
    }
}
