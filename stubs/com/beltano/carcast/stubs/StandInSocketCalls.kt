/*
 * Stand-in for the device's socket calls that HttpServer uses to peek at a connection's first
 * byte, which Robolectric lacks: ParcelFileDescriptor.fromSocket and Os.setsockoptTimeval/recvfrom.
 * fromSocket hands out a placeholder descriptor (Robolectric's own, for /dev/null) tied to the socket's own file descriptor, and the
 * two Os calls run Linux's setsockopt and recv on it through JNA, so HTTPS can be told from plain
 * HTTP on the secure port. Needs --add-opens java.base/java.net and java.base/java.io.
 * createPipe, which Robolectric backs with a plain file, gets a real pipe: a Linux FIFO made through
 * JNA, its write end opened first and the FIFO's name removed once both ends are open.
 */
package com.beltano.carcast.stubs

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.StructTimeval
import com.sun.jna.Library
import com.sun.jna.Native
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketImpl
import java.util.Collections
import java.util.WeakHashMap

@Implements(ParcelFileDescriptor::class)
class StandInParcelFileDescriptor : ShadowParcelFileDescriptor() {
    companion object {
        @JvmStatic
        @Implementation
        fun fromSocket(socket: Socket): ParcelFileDescriptor {
            val impl = Socket::class.java.getDeclaredMethod("getImpl").apply { isAccessible = true }.invoke(socket)
            val descriptor = SocketImpl::class.java.getDeclaredMethod("getFileDescriptor")
                .apply { isAccessible = true }.invoke(impl) as FileDescriptor
            val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(descriptor)
            return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY)
                .also { sockets[it.fileDescriptor] = number }
        }

        @Suppress("ACCIDENTAL_OVERRIDE") // replaces the parent shadow's static createPipe
        @JvmStatic
        @Implementation
        fun createPipe(): Array<ParcelFileDescriptor> {
            val fifo = File.createTempFile("pipe", null).apply { delete() }
            if (libc.mkfifo(fifo.path, FIFO_MODE) != 0) throw ErrnoException("mkfifo", Native.getLastError())
            val write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_WRITE_ONLY)
            return arrayOf(ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY), write).also { fifo.delete() }
        }
    }
}

@Implements(Os::class)
class StandInOs {
    companion object {
        @JvmStatic
        @Implementation
        fun setsockoptTimeval(fd: FileDescriptor, level: Int, option: Int, value: StructTimeval) {
            val timeval = longArrayOf(value.tv_sec, value.tv_usec)
            if (libc.setsockopt(socket(fd), SOL_SOCKET, SO_RCVTIMEO, timeval, TIMEVAL_SIZE) != 0) {
                throw ErrnoException("setsockopt", Native.getLastError())
            }
        }

        @JvmStatic
        @Implementation
        fun recvfrom(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int, flags: Int, from: InetSocketAddress?): Int {
            val buffer = ByteArray(count)
            val read = libc.recv(socket(fd), buffer, count.toLong(), MSG_PEEK).toInt()
            if (read < 0) throw ErrnoException("recvfrom", Native.getLastError())
            buffer.copyInto(bytes, offset, 0, read)
            return read
        }

        private fun socket(fd: FileDescriptor) = sockets[fd] ?: throw ErrnoException("socket", EBADF)
    }
}

/** The placeholder descriptors handed out by fromSocket, with the socket each stands for. */
private val sockets: MutableMap<FileDescriptor, Int> = Collections.synchronizedMap(WeakHashMap())

// Linux's values, the same on x86-64 and Arm64; HttpServer only peeks on the socket's level.
private const val SOL_SOCKET = 1
private const val SO_RCVTIMEO = 20
private const val MSG_PEEK = 2
private const val EBADF = 9
private const val TIMEVAL_SIZE = 16
private const val FIFO_MODE = 0x180 // 0600

private interface LibC : Library {
    fun setsockopt(fd: Int, level: Int, option: Int, value: LongArray, length: Int): Int
    fun mkfifo(path: String, mode: Int): Int
    fun recv(fd: Int, buffer: ByteArray, length: Long, flags: Int): Long
}

private val libc: LibC = Native.load("c", LibC::class.java)
