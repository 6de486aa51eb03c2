/*
 * Adapts a suspending TransportChannel to okio's blocking Source. Each read blocks in runBlocking
 * for one channel read of up to 256 KiB into a reusable heap scratch buffer, then copies whatever
 * arrived into the okio Buffer. Close does nothing.
 */
package com.bravevik.kadb.transport

import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.Source
import okio.Timeout

/**
 * An implementation of okio's Source interface backed by a [TransportChannel].
 */
internal class ChannelSource(
    private val readTimeoutMs: Long,
    private val channel: TransportChannel,
) : Source {
    private val sourceTimeout = Timeout().apply {
        if (readTimeoutMs > 0) timeout(readTimeoutMs, TimeUnit.MILLISECONDS)
    }
    private var scratch: ByteBuffer = ByteBuffer.allocate(64 * 1024)

    override fun timeout(): Timeout = sourceTimeout

    override fun read(sink: Buffer, byteCount: Long): Long {
        // A zero-byte request returns at once without touching the channel.
        if (byteCount == 0L) return 0L

        val req = byteCount.coerceAtMost(256L * 1024).toInt()
        ensureCapacity(req)
        scratch.clear()
        // The limit caps the channel read at req bytes. Fewer may arrive, and only that count is
        // copied and returned.
        scratch.limit(req)

        // Read into the scratch buffer first, then copy the bytes into the okio.Buffer.
        val read = runBlocking {
            channel.read(scratch, readTimeoutMs, TimeUnit.MILLISECONDS)
        }
        // A negative channel count becomes okio's -1 end-of-stream result.
        if (read < 0) return -1L
        scratch.flip()
        if (scratch.hasArray()) {
            sink.write(scratch.array(), scratch.arrayOffset(), read)
        } else {
            val bytes = ByteArray(read)
            scratch.get(bytes)
            sink.write(bytes)
        }
        return read.toLong()
    }

    override fun close() {
        // No-op
    }

    private fun ensureCapacity(required: Int) {
        if (scratch.capacity() >= required) return
        val newCapacity = required.coerceAtMost(256 * 1024).coerceAtLeast(scratch.capacity() * 2)
        scratch = ByteBuffer.allocate(newCapacity)
    }
}
