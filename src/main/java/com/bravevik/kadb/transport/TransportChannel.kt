/*
 * A byte channel with timeouts that Kadb reads and writes through ChannelSource and ChannelSink.
 * SocketTransportChannel backs it with a blocking socket.
 */
package com.bravevik.kadb.transport

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

internal interface TransportChannel {
    /** Reads at most dst.remaining() bytes into dst; -1 at end of stream. */
    suspend fun read(dst: ByteBuffer, timeout: Long, unit: TimeUnit): Int

    /** Writes every remaining byte of src. */
    suspend fun writeExactly(src: ByteBuffer, timeout: Long, unit: TimeUnit)
}

internal class SocketTransportChannel(private val socket: Socket) : TransportChannel {
    private val input = socket.getInputStream()
    private val output = socket.getOutputStream()

    override suspend fun read(dst: ByteBuffer, timeout: Long, unit: TimeUnit): Int {
        socket.soTimeout = unit.toMillis(timeout).toInt()
        val read = try {
            input.read(dst.array(), dst.arrayOffset() + dst.position(), dst.remaining())
        } catch (e: SocketTimeoutException) {
            throw IOException("read timed out", e)
        }
        if (read > 0) dst.position(dst.position() + read)
        return read
    }

    override suspend fun writeExactly(src: ByteBuffer, timeout: Long, unit: TimeUnit) {
        output.write(src.array(), src.arrayOffset() + src.position(), src.remaining())
        output.flush()
        src.position(src.limit())
    }
}
