/*
 * Encodes whatever is drawn into a MediaCodec input Surface as H.264 and hands out each encoded
 * frame as a VideoPacket. start configures the codec, exposes the surface and launches a daemon
 * thread that drains output while running is set. Codec-config output is kept as parameterSets and
 * reported through onConfig as a codec string. Every key frame carries those parameter sets in
 * front of its data. requestKeyFrame may be called from other threads and is rate-limited. stop
 * clears running, waits briefly for the drain thread, then releases the codec and the surface. All
 * three callbacks run on the encoder thread.
 */
package com.beltano.carcast.capture

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import com.beltano.carcast.net.VideoPacket
import kotlin.concurrent.thread

class ScreenEncoder(
    private val size: VideoSize,
    private val fps: Int,
    private val bitrateMbps: Int,
    private val onConfig: (String) -> Unit,
    private val onFrame: (VideoPacket) -> Unit,
    private val onError: (Exception) -> Unit,
) {
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    /**
     * Only the drain thread writes this. It stays empty until the config buffer arrives, so any
     * key frame before that has no prefix.
     */
    private var parameterSets = ByteArray(0)
    private var worker: Thread? = null
    @Volatile private var running = false
    @Volatile private var lastKeyRequestMs = 0L
    /**
     * Set only by start. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var surface: Surface
        private set

    val codecName: String get() = codec.name

    fun start() {
        // MediaCodec requires createInputSurface after configure and before start, so this order
        // must be kept.
        codec.configure(buildFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        surface = codec.createInputSurface()
        codec.start()
        // running is set before the thread starts, so the drain loop does not exit at once.
        running = true
        worker = thread(isDaemon = true, name = "video-encoder") { drain() }
    }

    /** Asks the encoder for a sync frame, at most once per KEY_REQUEST_GAP_MS. */
    fun requestKeyFrame() {
        val now = SystemClock.elapsedRealtime()
        // Example: requests at 1000 ms and 1100 ms send only the first, since 100 is less than
        // 250.
        if (!running || now - lastKeyRequestMs < KEY_REQUEST_GAP_MS) return
        lastKeyRequestMs = now
        // Failures are swallowed, such as the codec being stopped concurrently.
        runCatching {
            codec.setParameters(Bundle().apply {
                putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            })
        }
    }

    fun stop() {
        running = false
        // The join waits at most one second. If it times out, later codec calls in drain may
        // throw, but onError stays silent because running is already false.
        worker?.join(STOP_WAIT_MS)
        runCatching { codec.stop() }
        // After release the codec cannot be started again, so an instance is single-use.
        codec.release()
        if (::surface.isInitialized) surface.release()
    }

    private fun buildFormat() = MediaFormat.createVideoFormat(
        MediaFormat.MIMETYPE_VIDEO_AVC,
        size.width,
        size.height,
    ).apply {
        setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        // Example: bitrateMbps 8 sets 8_000_000 bits per second.
        setInteger(MediaFormat.KEY_BIT_RATE, bitrateMbps * 1_000_000)
        setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
        setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_FRAME_INTERVAL_S)
        setInteger(
            MediaFormat.KEY_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
        // Priority 0 asks the codec for realtime operation.
        setInteger(MediaFormat.KEY_PRIORITY, 0)
        // The value is in microseconds: 1_000_000 / 10 is 100 ms. While the surface stays
        // unchanged, the last frame is repeated about 10 times per second.
        setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1_000_000L / REPEAT_FPS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        }
    }

    private fun drain() {
        val info = MediaCodec.BufferInfo()
        try {
            while (running) {
                // Negative results, such as a timeout or a format change, are ignored. running is
                // rechecked at least every 50 ms.
                val index = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)
                if (index >= 0) {
                    try {
                        if (info.size > 0) handleBuffer(index, info)
                    } finally {
                        // The buffer goes back to the codec even if handleBuffer throws.
                        codec.releaseOutputBuffer(index, false)
                    }
                }
            }
        } catch (error: Exception) {
            // Exceptions raised after stop cleared running are expected and dropped.
            if (running) onError(error)
        }
    }

    private fun handleBuffer(index: Int, info: MediaCodec.BufferInfo) {
        val buffer = codec.getOutputBuffer(index) ?: return
        // Limits the buffer view to the bytes this output actually holds.
        buffer.position(info.offset).limit(info.offset + info.size)
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            // The bytes are copied because the codec reuses the buffer once it is released.
            parameterSets = ByteArray(info.size).also { buffer.get(it) }
            H264.codecString(parameterSets)?.let(onConfig)
            return
        }
        val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
        val prefix = if (key) parameterSets else EMPTY
        // 9-byte packet header, then parameter sets on key frames, then the frame data.
        val packet = ByteArray(VideoPacket.HEADER_SIZE + prefix.size + info.size)
        VideoPacket.writeHeader(packet, key, info.presentationTimeUs)
        prefix.copyInto(packet, VideoPacket.HEADER_SIZE)
        buffer.get(packet, VideoPacket.HEADER_SIZE + prefix.size, info.size)
        onFrame(VideoPacket(key, packet))
    }

    private companion object {
        const val DEQUEUE_TIMEOUT_US = 50_000L
        const val REPEAT_FPS = 10
        const val KEY_REQUEST_GAP_MS = 250L
        const val KEY_FRAME_INTERVAL_S = 2
        const val STOP_WAIT_MS = 1_000L
        val EMPTY = ByteArray(0)
    }
}
