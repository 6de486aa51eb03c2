/*
 * Stand-in for the phone's adbd with wireless debugging on, which this machine lacks. It runs in the
 * app's process (the shell helper's binder can't leave it) on two loopback ports in 30000-60999,
 * which the app finds with its own port scan. The pairing port speaks TLS 1.3 and SPAKE2 as the
 * server, keyed by the code given to start and the session's exported keying material: it keeps the
 * key from the client's PeerInfo as paired and answers with its own; a wrong code leaves that
 * PeerInfo unreadable, so nothing is paired. The connect port answers CNXN with STLS, goes on over
 * TLS 1.3, refuses a client certificate whose key was not paired, then sends CNXN; each OPEN of
 * "shell,v2,raw:<command>" answers its stdout, stderr and exit code in shell v2 frames, then CLSE.
 * The phone's programs that the app sends do their work here: pm grant grants the app a permission,
 * appops set ACTIVATE_VPN allow lets its VpnService be prepared, pkill -f carcast_shell ends the
 * helper launched here before (never a process of this machine), and app_process with ShellMain
 * does what ShellMain does: creates PrivilegedService and hands its binder to the package's
 * ShellProvider as the shell uid, with CLASSPATH as the class path. Other commands run with sh.
 */
package com.beltano.carcast.stubs

import android.os.Bundle
import com.beltano.carcast.privileged.PrivilegedService
import com.beltano.carcast.privileged.ShellMain
import com.beltano.carcast.privileged.ShellProvider
import com.bravevik.kadb.Kadb
import com.bravevik.kadb.core.AdbProtocol
import com.solsavan.crypto.spake2.Spake2Context
import com.solsavan.crypto.spake2.Spake2Role
import org.conscrypt.Conscrypt
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowVpnService
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.Collections
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

object StandInAdbd {
    class Ports(val pairing: Int, val connect: Int)

    private const val SHELL_UID = 2000

    private val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /** The moduli of the keys paired so far. */
    private val paired = Collections.synchronizedSet(mutableSetOf<BigInteger>())
    @Volatile private var helper: PrivilegedService? = null

    /** Opens both ports and prints them with [code], as the phone's pairing dialog shows them. */
    fun start(code: String): Ports = Ports(listen { pair(it, code) }, listen(::connect)).also {
        println("Wireless debugging: pairing code $code at 127.0.0.1:${it.pairing}, connect port ${it.connect}")
    }

    private fun listen(serve: (Socket) -> Unit): Int {
        val server = (30000..60999).shuffled().firstNotNullOf { port ->
            runCatching { ServerSocket(port, 50, InetAddress.getLoopbackAddress()) }.getOrNull()
        }
        thread(isDaemon = true) {
            while (true) server.accept().let { socket -> thread(isDaemon = true) { socket.use { runCatching { serve(it) } } } }
        }
        return server.localPort
    }

    private fun secure(socket: Socket, trust: (X509Certificate) -> Boolean): SSLSocket {
        val check = object : X509TrustManager by Kadb.TrustAll {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                if (!trust(chain[0])) throw CertificateException("key not paired")
            }
        }
        val tls = Kadb.tls(key, check).socketFactory.createSocket(socket, null, socket.port, true) as SSLSocket
        return tls.apply { useClientMode = false; needClientAuth = true; startHandshake() }
    }

    private fun pair(plain: Socket, code: String) {
        val socket = secure(plain) { true }
        val input = DataInputStream(socket.inputStream)
        val output = DataOutputStream(socket.outputStream)
        fun receive() = input.readUnsignedShort().let { ByteArray(input.readInt()).also(input::readFully) }
        fun send(type: Int, payload: ByteArray) {
            output.writeByte(1); output.writeByte(type); output.writeInt(payload.size); output.write(payload); output.flush()
        }
        val spake = Spake2Context(Spake2Role.Bob, "adb pair server\u0000".toByteArray(), "adb pair client\u0000".toByteArray())
        val material = Conscrypt.exportKeyingMaterial(socket, "adb-label\u0000", null, 64)
        val theirs = receive()
        send(0, spake.generateMessage(code.toByteArray() + material))
        val cipher = Kadb.PairingCipher(spake.processMessage(theirs) ?: return)
        val info = cipher.decrypt(receive()) ?: return
        val adbKey = Base64.getDecoder().decode(String(info, 1, info.size - 1).substringBefore(' '))
        paired += BigInteger(1, adbKey.copyOfRange(8, 8 + 256).reversedArray())
        val own = Base64.getEncoder().encodeToString(key.public.encoded) + " adbd\u0000"
        send(1, cipher.encrypt(byteArrayOf(0) + own.toByteArray().copyOf(8191)))
    }

    private fun connect(plain: Socket) {
        read(DataInputStream(plain.inputStream))
        plain.outputStream.write(AdbProtocol.generateStls())
        read(DataInputStream(plain.inputStream))
        val socket = secure(plain) { (it.publicKey as RSAPublicKey).modulus in paired }
        val input = DataInputStream(socket.inputStream)
        val output = socket.outputStream
        output.write(AdbProtocol.generateMessage(AdbProtocol.CMD_CNXN, AdbProtocol.A_VERSION, AdbProtocol.CONNECT_MAXDATA, "device::features=shell_v2\u0000".toByteArray()))
        var nextId = 1
        while (true) {
            val (command, remote, payload) = read(input)
            if (command == AdbProtocol.CMD_OPEN) shell(output, nextId++, remote, String(payload).trimEnd('\u0000').removePrefix("shell,v2,raw:"))
        }
    }

    private fun shell(output: OutputStream, local: Int, remote: Int, command: String) {
        output.write(AdbProtocol.generateMessage(AdbProtocol.CMD_OKAY, local, remote, null))
        fun frame(id: Int, data: ByteArray) =
            ByteBuffer.allocate(5 + data.size).order(ByteOrder.LITTLE_ENDIAN).put(id.toByte()).putInt(data.size).put(data).array()
        val frames = phone(command)?.let { frame(3, byteArrayOf(it.toByte())) } ?: ProcessBuilder("sh", "-c", command).start().let {
            frame(1, it.inputStream.readBytes()) + frame(2, it.errorStream.readBytes()) + frame(3, byteArrayOf(it.waitFor().toByte()))
        }
        output.write(AdbProtocol.generateMessage(AdbProtocol.CMD_WRTE, local, remote, frames))
        output.write(AdbProtocol.generateMessage(AdbProtocol.CMD_CLSE, local, remote, null))
    }

    /** Runs one of the phone's programs on the app and gives its exit code; null for another command. */
    private fun phone(command: String): Int? {
        val app = RuntimeEnvironment.getApplication()
        val words = command.split(' ')
        val launch = words.indexOf("app_process")
        return when {
            words.take(3) == listOf("pm", "grant", app.packageName) -> 0.also { shadowOf(app).grantPermissions(words[3]) }
            words.take(5) == listOf("appops", "set", app.packageName, "ACTIVATE_VPN", "allow") -> 0.also { ShadowVpnService.setPrepareResult(null) }
            command == "pkill -f carcast_shell" -> if (helper.also { helper = null } != null) 0 else 1
            launch > 0 && words[launch + 3] == ShellMain::class.java.name -> 0.also {
                System.setProperty("java.class.path", words[0].removePrefix("CLASSPATH="))
                ShadowBinder.setCallingUid(SHELL_UID)
                val service = PrivilegedService(app).also { helper = it }
                val extras = Bundle().apply { putBinder(ShellProvider.KEY_BINDER, service) }
                app.contentResolver.call("${words[launch + 4]}.shell", ShellProvider.METHOD_BINDER, null, extras)
            }
            else -> null
        }
    }

    /** One adb message: its command, arg0 and payload. */
    private fun read(input: DataInputStream): Triple<Int, Int, ByteArray> {
        val header = ByteBuffer.wrap(ByteArray(24).also(input::readFully)).order(ByteOrder.LITTLE_ENDIAN)
        val command = header.int
        val arg0 = header.int
        if (header.getInt(20) != command.inv()) throw IOException("not an adb message")
        return Triple(command, arg0, ByteArray(header.getInt(12)).also(input::readFully))
    }
}
