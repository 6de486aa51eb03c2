/*
 * Stand-in for the phone's H.264 hardware encoder, which Robolectric lacks. Robolectric's MediaCodec
 * shadow runs buffer codecs only; this one also hands out the input surface that ScreenEncoder asks
 * for, backed by a SurfaceTexture, and encodes real H.264 (Baseline) with jcodec at the configured
 * size and frame rate. Nothing draws on the surface here, so each frame is one solid colour. Like a
 * hardware encoder it first outputs a codec-config buffer holding SPS and PPS, then key frames at
 * the configured I-frame interval and when a sync frame is requested, delta frames between, with
 * presentation times in microseconds.
 */
package com.beltano.carcast.stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.codecs.h264.io.model.SliceType
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@Implements(MediaCodec::class)
class StandInEncoder : ShadowMediaCodec() {
    private class Output(val data: ByteArray, val flags: Int, val timeUs: Long)

    private val outputs = LinkedBlockingQueue<Output>(MAX_QUEUED)
    private val dequeued = ConcurrentHashMap<Int, ByteBuffer>()
    private val nextIndex = AtomicInteger()
    private val keyRequested = AtomicBoolean()
    @Volatile private var running = false

    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))

    @Implementation
    override fun native_start() {
        super.native_start()
        val format = inputFormat
        running = true
        thread(isDaemon = true, name = "stand-in-encoder") { encode(format) }
    }

    @Implementation
    protected fun native_stop() {
        running = false
    }

    @Implementation
    protected fun setParameters(params: Bundle) {
        if (params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) keyRequested.set(true)
    }

    @Implementation
    protected fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        val output = outputs.poll(timeoutUs, TimeUnit.MICROSECONDS) ?: return MediaCodec.INFO_TRY_AGAIN_LATER
        info.set(0, output.data.size, output.timeUs, output.flags)
        return nextIndex.getAndIncrement().also { dequeued[it] = ByteBuffer.wrap(output.data) }
    }

    @Implementation
    protected fun getOutputBuffer(index: Int): ByteBuffer? = dequeued[index]

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        dequeued.remove(index)
    }

    private fun encode(format: MediaFormat) {
        val fps = format.getInteger(MediaFormat.KEY_FRAME_RATE)
        val keyInterval = fps * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)
        val picture = Picture.create(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), ColorSpace.YUV420J)
        COLOUR.forEachIndexed { plane, value -> picture.getPlaneData(plane).fill(value) }
        val encoder = H264Encoder.createH264Encoder().apply { this.keyInterval = keyInterval }
        val buffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture))
        val startNs = System.nanoTime()
        var sinceKey = 0
        var parameterSets: ByteArray? = null
        var frame = 0L
        while (running) {
            val key = sinceKey >= keyInterval || keyRequested.getAndSet(false) || parameterSets == null
            if (key) sinceKey = 0
            buffer.clear()
            val data = encoder.doEncodeFrame(picture, buffer, key, sinceKey++, if (key) SliceType.I else SliceType.P)
            val timeUs = frame * 1_000_000 / fps
            val (config, slices) = split(ByteArray(data.remaining()).also(data::get))
            if (key && !config.contentEquals(parameterSets)) {
                parameterSets = config
                emit(Output(config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0))
            }
            emit(Output(slices, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0, timeUs))
            frame++
            val waitNs = startNs + frame * 1_000_000_000 / fps - System.nanoTime()
            if (waitNs > 0) Thread.sleep(waitNs / 1_000_000, (waitNs % 1_000_000).toInt())
        }
    }

    /** Waits while the queue is full, as the codec does when its output buffers are all taken. */
    private fun emit(output: Output) {
        while (running && !outputs.offer(output, DEQUEUE_WAIT_MS, TimeUnit.MILLISECONDS)) continue
    }

    companion object {
        fun install() {
            addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output -> output.put(input) })
        }

        /** Splits Annex B output into its SPS and PPS units and the rest, each with start codes. */
        private fun split(annexB: ByteArray): Pair<ByteArray, ByteArray> {
            val starts = (0..annexB.size - 4).filter { annexB[it] == 0.toByte() && annexB[it + 1] == 0.toByte() && annexB[it + 2] == 0.toByte() && annexB[it + 3] == 1.toByte() }
            val units = starts.zip(starts.drop(1) + annexB.size) { from, to -> annexB.copyOfRange(from, to) }
            val (config, slices) = units.partition { (it[4].toInt() and 0x1f) in PARAMETER_SET_TYPES }
            return config.fold(ByteArray(0), ByteArray::plus) to slices.fold(ByteArray(0), ByteArray::plus)
        }

        private const val BUFFER_SIZE = 64 * 1024
        private const val MAX_QUEUED = 8
        private const val DEQUEUE_WAIT_MS = 50L
        private val PARAMETER_SET_TYPES = setOf(7, 8)
        /** Y, U and V of a dark blue, as jcodec's signed samples (value - 128). */
        private val COLOUR = byteArrayOf(-88, 40, -10)
    }
}
