/*
 * A small ADB client. create opens a connection to adbd and authenticates with the key that
 * KadbCert holds, over TLS 1.3 with that key's certificate when adbd asks for STLS (wireless
 * debugging), else with AUTH; shell runs one command with the shell v2 protocol and returns its
 * output and exit code. pair runs wireless-debugging pairing: over TLS, a SPAKE2 exchange keyed by
 * the pairing code and the TLS session's exported keying material derives an AES-GCM key, and each
 * side sends its encrypted public key, which a wrong code makes unreadable.
 */
package com.bravevik.kadb

import com.bravevik.kadb.cert.KadbCert
import com.bravevik.kadb.core.AdbProtocol
import com.bravevik.kadb.transport.ChannelSink
import com.bravevik.kadb.transport.ChannelSource
import com.bravevik.kadb.transport.SocketTransportChannel
import com.solsavan.crypto.spake2.Spake2Context
import com.solsavan.crypto.spake2.Spake2Role
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.conscrypt.Conscrypt
import java.io.Closeable
import java.io.IOException
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.BufferedSink
import okio.BufferedSource
import okio.buffer

/**
 * exitCode stays -1 when the stream closes before an exit frame arrives.
 */
class AdbShellResponse(val output: String, val errorOutput: String, val exitCode: Int)

/**
 * source and sink are variables because connect replaces them with TLS streams after STLS, and all
 * later messages go through the new pair. nextLocalId gives each shell stream its own local id,
 * starting at 1.
 */
class Kadb private constructor(private val socket: Socket, private val socketTimeout: Long) : Closeable {
    private val channel = SocketTransportChannel(socket)
    private var source: BufferedSource = ChannelSource(socketTimeout, channel).buffer()
    private var sink: BufferedSink = ChannelSink(socketTimeout, channel).buffer()
    private var nextLocalId = 1

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    /**
     * Each message is flushed at once, because the caller then blocks reading adbd's answer.
     */
    private fun write(command: Int, arg0: Int, arg1: Int, data: ByteArray?) {
        sink.write(AdbProtocol.generateMessage(command, arg0, arg1, data))
        sink.flush()
    }

    /**
     * The 24-byte header is six little-endian ints. Command, arg0, arg1 and the payload length are
     * kept, the last two are skipped, and exactly length payload bytes follow.
     */
    private fun read(): Message {
        val command = source.readIntLe()
        val arg0 = source.readIntLe()
        val arg1 = source.readIntLe()
        val length = source.readIntLe()
        source.skip(8) // checksum and magic
        return Message(command, arg0, arg1, source.readByteArray(length.toLong()))
    }

    /**
     * Sends CNXN with this client's features and then reads until adbd answers CNXN. STLS and AUTH
     * messages may come in between.
     */
    private fun connect() {
        val banner = AdbProtocol.connectPayload(AdbProtocol.connectFeatures())
        write(AdbProtocol.CMD_CNXN, AdbProtocol.CONNECT_VERSION, AdbProtocol.CONNECT_MAXDATA, banner)
        var signed = false
        while (true) {
            val message = read()
            when {
                message.command == AdbProtocol.CMD_CNXN -> return
                // Wireless debugging: answer STLS, then go on over TLS, where adbd sends CNXN.
                message.command == AdbProtocol.CMD_STLS -> {
                    sink.write(AdbProtocol.generateStls())
                    sink.flush()
                    // Layers TLS over the already connected socket. The final true makes closing
                    // the TLS socket close the plain one too.
                    val secure = tls().socketFactory.createSocket(socket, socket.inetAddress.hostAddress, socket.port, true)
                    (secure as SSLSocket).startHandshake()
                    source = ChannelSource(socketTimeout, SocketTransportChannel(secure)).buffer()
                    sink = ChannelSink(socketTimeout, SocketTransportChannel(secure)).buffer()
                }
                // Any message other than CNXN, STLS or AUTH ends the connection with an exception.
                // Because of the branch order, the signed checks below apply only to AUTH.
                message.command != AdbProtocol.CMD_AUTH -> throw IOException("unexpected ${message.command}")
                // The first token is signed; a second one means adbd does not know the key yet.
                !signed -> {
                    signed = true
                    write(AdbProtocol.CMD_AUTH, AdbProtocol.AUTH_TYPE_SIGNATURE, 0, sign(message.payload))
                }
                else -> write(AdbProtocol.CMD_AUTH, AdbProtocol.AUTH_TYPE_RSA_PUBLIC, 0, KadbCert.publicKeyLine())
            }
        }
    }

    /** Runs [command] on the device and waits for it to end. */
    fun shell(command: String): AdbShellResponse {
        // Each call takes a new local id, and ids are never reused within one connection.
        val localId = nextLocalId++
        write(AdbProtocol.CMD_OPEN, localId, 0, "shell,v2,raw:$command\u0000".toByteArray())
        val output = StringBuilder()
        val errors = StringBuilder()
        var exitCode = -1
        val pending = okio.Buffer()
        while (true) {
            val message = read()
            // Messages for other local ids are skipped. So are commands other than WRTE and CLSE
            // for this stream, since the when has no branch for them.
            if (message.arg1 != localId) continue
            when (message.command) {
                AdbProtocol.CMD_WRTE -> {
                    // Each WRTE is acknowledged with OKAY carrying both ids, after which adbd can
                    // send the next one.
                    write(AdbProtocol.CMD_OKAY, localId, message.arg0, null)
                    pending.write(message.payload)
                    // Shell v2 frames: a stream id byte, a little-endian length and the data.
                    while (pending.size >= 5 && pending.size >= 5 + pending.peek().apply { skip(1) }.readIntLe()) {
                        val id = pending.readByte().toInt()
                        val data = pending.readByteArray(pending.readIntLe().toLong())
                        when (id) {
                            STDOUT -> output.append(String(data))
                            STDERR -> errors.append(String(data))
                            // The exit frame's first byte is read unsigned, 0 to 255. An empty
                            // exit frame gives -1.
                            EXIT -> exitCode = data.firstOrNull()?.toInt()?.and(0xff) ?: -1
                        }
                    }
                }
                // adbd closing the stream is answered with CLSE, and the collected output is
                // returned.
                AdbProtocol.CMD_CLSE -> {
                    write(AdbProtocol.CMD_CLSE, localId, message.arg0, null)
                    return AdbShellResponse(output.toString(), errors.toString(), exitCode)
                }
            }
        }
    }

    override fun close() = socket.close()

    companion object {
        private const val STDOUT = 1
        private const val STDERR = 2
        private const val EXIT = 3
        // Pairing packets carry a version byte, a type byte and a length that DataOutputStream
        // writes as a big-endian int, then the payload.
        private const val PAIRING_VERSION = 1
        private const val SPAKE2_MSG = 0
        private const val PEER_INFO = 1
        // The peer-info payload has a fixed size: a type byte plus the key line padded or cut to
        // PEER_INFO_SIZE - 1 bytes.
        private const val PEER_INFO_SIZE = 8192
        private const val EXPORTED_KEY_LABEL = "adb-label\u0000"
        private const val EXPORTED_KEY_SIZE = 64
        private const val VALID_UNTIL_MS = 4_102_444_800_000 // 2100-01-01
        private val CLIENT_NAME = "adb pair client\u0000".toByteArray()
        private val SERVER_NAME = "adb pair server\u0000".toByteArray()
        /** DER prefix of a SHA-1 DigestInfo; adb signs its 20-byte token as if it were a digest. */
        private val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )

        // If the TCP connect or the handshake throws, the socket is closed and the exception is
        // passed on. Only a connected, authenticated client is returned.
        fun create(host: String, port: Int, connectTimeout: Int, socketTimeout: Int): Kadb {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(host, port), connectTimeout)
                return Kadb(socket, socketTimeout.toLong()).apply { connect() }
            } catch (e: Exception) {
                socket.close()
                throw e
            }
        }

        // NONEwithRSA applies PKCS#1 v1.5 padding without hashing. Signing the prefix plus the raw
        // token therefore yields the signature of a SHA-1 digest equal to the token.
        internal fun sign(token: ByteArray): ByteArray = Signature.getInstance("NONEwithRSA").run {
            initSign(KadbCert.keyPair().private)
            update(SHA1_DIGEST_INFO + token)
            sign()
        }

        /**
         * TLS 1.3 through Conscrypt, which exports keying material, presenting [key] in a
         * self-signed certificate; [trust] checks the peer's.
         */
        internal fun tls(key: KeyPair = KadbCert.keyPair(), trust: X509TrustManager = TrustAll): SSLContext {
            // A self-signed certificate: subject and issuer CN=adb, serial 1, valid from time 0 to
            // VALID_UNTIL_MS, signed with SHA256withRSA by the same key.
            val name = X500Name("CN=adb")
            val signer = JcaContentSignerBuilder("SHA256withRSA").build(key.private)
            val certificate = JcaX509CertificateConverter().getCertificate(
                JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(0), Date(VALID_UNTIL_MS), name, key.public).build(signer),
            )
            // A PKCS12 store held in memory with an empty password, used only to feed the key
            // manager.
            val store = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("adb", key.private, CharArray(0), arrayOf(certificate)) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
            // The Conscrypt provider is what pair later uses to export keying material from the
            // session.
            return SSLContext.getInstance("TLSv1.3", Conscrypt.newProvider()).apply { init(keys.keyManagers, arrayOf(trust), SecureRandom()) }
        }

        /** Pairs with the wireless-debugging pairing port; throws when the code is wrong. */
        suspend fun pair(host: String, port: Int, code: String) = withContext(Dispatchers.IO) {
            (tls().socketFactory.createSocket(host, port) as SSLSocket).use { socket ->
                socket.startHandshake()
                // Plain data streams over the TLS socket. The int lengths in pairing packets are
                // big-endian.
                val input = java.io.DataInputStream(socket.inputStream)
                val output = java.io.DataOutputStream(socket.outputStream)
                fun send(type: Int, payload: ByteArray) {
                    output.writeByte(PAIRING_VERSION); output.writeByte(type); output.writeInt(payload.size)
                    output.write(payload); output.flush()
                }
                fun receive(type: Int): ByteArray {
                    // The version byte is read and not checked; only the packet type must match.
                    input.readUnsignedByte()
                    if (input.readUnsignedByte() != type) throw IOException("unexpected pairing packet")
                    // The array is sized by the length the peer sends.
                    return ByteArray(input.readInt()).also(input::readFully)
                }
                val spake = Spake2Context(Spake2Role.Alice, CLIENT_NAME, SERVER_NAME)
                // adbd binds the password to this TLS session: the code, then its exported keying material.
                val material = Conscrypt.exportKeyingMaterial(socket, EXPORTED_KEY_LABEL, null, EXPORTED_KEY_SIZE)
                // The SPAKE2 password is the code's bytes followed by the 64 exported bytes. A
                // different code, or a different TLS session, gives a different password.
                send(SPAKE2_MSG, spake.generateMessage(code.toByteArray() + material))
                // processMessage returns null when the peer's message is unusable, which fails
                // pairing. The context is destroyed once the secret is derived.
                val secret = spake.processMessage(receive(SPAKE2_MSG)) ?: throw IOException("bad pairing message")
                spake.destroy()
                val cipher = PairingCipher(secret)
                // Peer info is a zero type byte, then the key line zero-padded to fill
                // PEER_INFO_SIZE. It is the first encrypted message, so it uses nonce counter 0.
                send(PEER_INFO, cipher.encrypt(byteArrayOf(0) + KadbCert.publicKeyLine().copyOf(PEER_INFO_SIZE - 1)))
                // With a wrong code, the keys on the two sides differ and GCM authentication
                // fails. decrypt then returns null and pairing throws. The decrypted peer info
                // itself is not kept.
                cipher.decrypt(receive(PEER_INFO)) ?: throw IOException("pairing code rejected")
                Unit
            }
        }
    }

    /** AES-128-GCM keyed by HKDF-SHA256 of the SPAKE2 secret, with a counter nonce per direction. */
    internal class PairingCipher(secret: ByteArray) {
        /**
         * A 16-byte key, so the cipher is AES-128.
         */
        private val key = SecretKeySpec(hkdf(secret, "adb pairing_auth aes-128-gcm key".toByteArray()), "AES")
        /**
         * Each direction has its own counter, incremented after use, so the first message each way
         * uses 0.
         */
        private var sent = 0L
        private var received = 0L

        fun encrypt(data: ByteArray): ByteArray = run(Cipher.ENCRYPT_MODE, sent++, data)

        fun decrypt(data: ByteArray): ByteArray? = runCatching { run(Cipher.DECRYPT_MODE, received++, data) }.getOrNull()

        private fun run(mode: Int, counter: Long, data: ByteArray): ByteArray {
            // A 12-byte nonce: the counter little-endian in the first 8 bytes, the rest zero.
            // Counter 1 gives 01 followed by 11 zero bytes.
            val nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(counter).array()
            return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, nonce)) }
                .doFinal(data)
        }

        /**
         * HKDF-SHA256 with a salt of 32 zero bytes. Extract gives the PRK; one expand block over
         * info plus byte 1 is truncated to 16 bytes, so one block is enough.
         */
        private fun hkdf(secret: ByteArray, info: ByteArray): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
            val prk = mac.doFinal(secret)
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            return mac.doFinal(info + byteArrayOf(1)).copyOf(16)
        }
    }

    /**
     * Accepts any chain in both directions. It is the trust default of tls.
     */
    internal object TrustAll : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
