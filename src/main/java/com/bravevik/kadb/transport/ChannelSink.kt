/*
 * Adapts a suspending TransportChannel to okio's blocking Sink. Each write copies the source into
 * a reusable heap scratch buffer in chunks of up to 256 KiB, and blocks in runBlocking until the
 * channel has written each chunk in full. Flush and close do nothing.
 */
package com.bravevik.kadb.transport

import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.Sink
import okio.Timeout

/**
 * An implementation of okio's Sink interface backed by a [TransportChannel].
 */
internal class ChannelSink(
    private val writeTimeoutMs: Long,
    private val channel: TransportChannel,
) : Sink {
    /**
     * The okio timeout is set only for a positive value. The same value is still passed to
     * writeExactly.
     */
    private val sinkTimeout = Timeout().apply {
        if (writeTimeoutMs > 0) timeout(writeTimeoutMs, TimeUnit.MILLISECONDS)
    }
    private var scratch: ByteBuffer = ByteBuffer.allocate(64 * 1024)

    override fun timeout(): Timeout = sinkTimeout

    override fun write(source: Buffer, byteCount: Long) {
        var remaining = byteCount
        while (remaining > 0) {
            // A 600 KiB write goes out as chunks of 256, 256 and 88 KiB.
            val toWrite = remaining.coerceAtMost(256L * 1024).toInt()
            ensureCapacity(toWrite)
            val array = scratch.array()
            val offset = scratch.arrayOffset()
            val read = source.read(array, offset, toWrite)
            require(read > 0) { "Unexpected EOF while reading from buffer" }
            // Clear, put and flip leave position 0 and limit equal to read, so writeExactly sends
            // just those bytes.
            scratch.clear()
            scratch.put(array, offset, read)
            scratch.flip()

            // Now write the data from our scratch buffer.
            runBlocking {
                channel.writeExactly(scratch, writeTimeoutMs, TimeUnit.MILLISECONDS)
            }
            remaining -= read.toLong()
        }
    }

    override fun flush() {
        // No-op for a synchronous sink.
    }

    override fun close() {
        // No-op for the synchronous sink
    }

    private fun ensureCapacity(required: Int) {
        if (scratch.capacity() >= required) return
        // Asking for 100 KiB at 64 KiB capacity allocates 128 KiB.
        val newCapacity = required.coerceAtMost(256 * 1024).coerceAtLeast(scratch.capacity() * 2)
        scratch = ByteBuffer.allocate(newCapacity)
    }
}
