/*
 * A server-side WebSocket over an upgraded connection. send writes a String as a text frame and a
 * ByteArray as a binary frame; receive returns the next text message, answers pings and returns
 * null once the peer closes.
 */
package com.beltano.carcast.net

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * send may come from any thread because write is synchronized; receive reads on the caller's
 * thread and also writes pong and close replies through that same write.
 */
class WebSocketSession(input: InputStream, private val output: OutputStream) : VideoHub.Sender {
    private val input = DataInputStream(input)

    override fun send(message: Any) {
        when (message) {
            is String -> write(OP_TEXT, message.toByteArray())
            is ByteArray -> write(OP_BINARY, message)
            else -> throw IllegalArgumentException("unsupported message $message")
        }
    }

    /**
     * Serializing whole frames keeps one thread's header and payload from interleaving with
     * another's, including the pongs written from receive.
     */
    @Synchronized
    private fun write(opcode: Int, data: ByteArray) {
        // The first byte always sets the FIN bit, so every outgoing message is a single
        // unfragmented frame.
        output.write(0x80 or opcode)
        when {
            data.size < 126 -> output.write(data.size)
            // The length is big-endian, and OutputStream.write keeps only the low 8 bits of each
            // int; for example 300 bytes gives 126, 1, 44.
            data.size < 65536 -> { output.write(126); output.write(data.size shr 8); output.write(data.size) }
            else -> { output.write(127); for (shift in 56 downTo 0 step 8) output.write((data.size.toLong() shr shift).toInt()) }
        }
        output.write(data)
        output.flush()
    }

    @Throws(IOException::class)
    fun receive(): String? {
        val message = java.io.ByteArrayOutputStream()
        while (true) {
            val first = input.read()
            if (first < 0) return null
            val second = input.readUnsignedByte()
            var length = (second and 0x7f).toLong()
            if (length == 126L) length = input.readUnsignedShort().toLong()
            else if (length == 127L) length = input.readLong()
            // The limit applies to each frame and is checked before the payload buffer is
            // allocated.
            if (length > MAX_MESSAGE) throw IOException("message too large")
            val mask = ByteArray(4).also { if (second and 0x80 != 0) input.readFully(it) }
            val data = ByteArray(length.toInt()).also(input::readFully)
            for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
            // Control frames may arrive between fragments and leave the partial message alone;
            // text, binary and continuation frames all append to it, and the FIN bit ends it.
            when (first and 0x0f) {
                // The close reply is best-effort; null tells the caller the peer has closed.
                OP_CLOSE -> { runCatching { write(OP_CLOSE, ByteArray(0)) }; return null }
                OP_PING -> write(OP_PONG, data)
                OP_PONG -> Unit
                else -> {
                    message.write(data)
                    if (first and 0x80 != 0) return message.toString(Charsets.UTF_8.name())
                }
            }
        }
    }

    private companion object {
        const val OP_TEXT = 1
        const val OP_BINARY = 2
        const val OP_CLOSE = 8
        const val OP_PING = 9
        const val OP_PONG = 10
        const val MAX_MESSAGE = 1L shl 20
    }
}
