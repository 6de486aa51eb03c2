/*
 * Holds ADB wire constants and builds outgoing connect banners and message frames. connectFeatures
 * assembles the feature list, adding delayed_ack only when the mode asks for it, and
 * connectPayload turns that list into a size-checked UTF-8 banner. generateMessage writes a
 * 24-byte little-endian header and then the optional payload slice. generateStls is the only
 * non-private frame builder here.
 */
package com.bravevik.kadb.core

import com.bravevik.kadb.DelayedAckMode

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object AdbProtocol {
    const val CMD_CNXN = 0x4e584e43
    const val CMD_CLSE = 0x45534c43
    const val CMD_OKAY = 0x59414b4f
    const val CMD_AUTH = 0x48545541
    const val CMD_WRTE = 0x45545257
    const val CMD_OPEN = 0x4e45504f
    const val CMD_STLS = 0x534c5453

    const val A_VERSION_SKIP_CHECKSUM = 0x01000001
    const val A_VERSION_MIN = 0x01000000
    const val A_VERSION = A_VERSION_SKIP_CHECKSUM
    const val A_STLS = CMD_STLS
    const val A_STLS_VERSION = 0x01000000

    const val AUTH_TYPE_TOKEN = 1
    const val AUTH_TYPE_SIGNATURE = 2
    const val AUTH_TYPE_RSA_PUBLIC = 3

    const val CONNECT_VERSION = A_VERSION
    const val CONNECT_MAXDATA = 0x00100000 // 1 MiB
    const val MAX_PAYLOAD_V1 = 4096
    const val INITIAL_DELAYED_ACK_BYTES = 32 * 1024 * 1024
    const val FEATURE_DELAYED_ACK = "delayed_ack"
    /**
     * Six 32-bit fields: command, arg0, arg1, payload length, checksum and inverted command.
     */
    const val ADB_HEADER_LENGTH = 24

    /**
     * Base features; connectFeatures copies this list, so appending delayed_ack never changes it.
     */
    private val IMPLEMENTED_CONNECT_FEATURES = listOf(
        "shell_v2",
        "cmd",
        "abb_exec",
        "stat_v2",
        "ls_v2",
        "sendrecv_v2",
    )

    /**
     * Returns a new list on each call, with delayed_ack appended as a seventh entry when the mode
     * advertises it.
     */
    fun connectFeatures(delayedAckMode: DelayedAckMode = DelayedAckMode.AOSP_DEFAULT): List<String> {
        val features = IMPLEMENTED_CONNECT_FEATURES.toMutableList()
        if (delayedAckMode.shouldAdvertiseDelayedAck()) {
            features.add(FEATURE_DELAYED_ACK)
        }
        return features
    }

    /**
     * Duplicates are dropped before joining, e.g. [cmd, cmd, ls_v2] gives
     * host::features=cmd,ls_v2.
     */
    fun connectPayload(features: List<String>): ByteArray {
        val banner = "host::features=${features.distinct().joinToString(",")}"
        val bytes = banner.toByteArray(Charsets.UTF_8)
        // Throws IllegalArgumentException when the encoded banner exceeds 4096 bytes.
        require(bytes.size <= MAX_PAYLOAD_V1) {
            "ADB connect banner is too long: ${bytes.size} > $MAX_PAYLOAD_V1"
        }
        return bytes
    }

    /**
     * Adds bytes as unsigned values, so bytes 0xFF and 0x01 sum to 256 rather than 0.
     */
    private fun getPayloadChecksum(data: ByteArray, offset: Int, length: Int): Int {
        var checksum = 0
        for (i in offset until offset + length) {
            val unsignedByte = data[i].toInt() and 0xFF
            checksum += unsignedByte
        }
        return checksum
    }

    /**
     * Frames the whole array; a null payload gives a header-only message.
     */
    fun generateMessage(command: Int, arg0: Int, arg1: Int, data: ByteArray?): ByteArray {
        return generateMessage(command, arg0, arg1, data, 0, data?.size ?: 0)
    }

    private fun generateMessage(
        command: Int,
        arg0: Int,
        arg1: Int,
        data: ByteArray?,
        offset: Int,
        length: Int
    ): ByteArray {
        // Exact capacity means array() returns just the frame, with no spare bytes.
        val buffer = if (data != null) {
            ByteBuffer.allocate(ADB_HEADER_LENGTH + length).order(ByteOrder.LITTLE_ENDIAN)
        } else {
            ByteBuffer.allocate(ADB_HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN)
        }
        buffer.putInt(command)
        buffer.putInt(arg0)
        buffer.putInt(arg1)
        if (data != null) {
            buffer.putInt(length)
            buffer.putInt(getPayloadChecksum(data, offset, length))
        } else {
            buffer.putInt(0)
            buffer.putInt(0)
        }
        // Complement of the command, e.g. 0x00000001 becomes 0xFFFFFFFE.
        buffer.putInt(command.inv())
        data?.let { buffer.put(it, offset, length) }
        return buffer.array()
    }

    /**
     * No payload follows, so the STLS frame is exactly 24 bytes, with the version in arg0.
     */
    fun generateStls(): ByteArray = generateMessage(A_STLS, A_STLS_VERSION, 0, null)
}
