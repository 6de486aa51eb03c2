/*
 * Holds the RSA key pair that identifies this client to adbd. configure points it at a store; the
 * pair is read from there, or made and saved on first use. The public key is sent in adb's format,
 * base64-encoded with the device name, as adb does.
 */
package com.bravevik.kadb.cert

import com.bravevik.kadb.cert.platform.defaultDeviceName
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPublicKeySpec
import java.util.Base64

interface PrivateKeyStore {
    fun load(): RSAPrivateCrtKey?
    fun save(key: RSAPrivateCrtKey)
}

object KadbCert {
    @Volatile private var store: PrivateKeyStore? = null
    private var cached: KeyPair? = null

    fun configure(store: PrivateKeyStore) {
        synchronized(this) {
            this.store = store
            cached = null
        }
    }

    @Synchronized
    internal fun keyPair(): KeyPair = cached ?: run {
        val private = store?.load() ?: (KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
            .generateKeyPair().private as RSAPrivateCrtKey).also { store?.save(it) }
        val public = KeyFactory.getInstance("RSA")
            .generatePublic(RSAPublicKeySpec(private.modulus, private.publicExponent))
        KeyPair(public, private).also { cached = it }
    }

    /** The public key line adbd stores: base64 key, a space and the device name. */
    internal fun publicKeyLine(): ByteArray =
        "${Base64.getEncoder().encodeToString(adbPublicKey(keyPair().public as RSAPublicKey))} ${defaultDeviceName(null)}\u0000"
            .toByteArray()

    /**
     * adb's RSA public key: the modulus size in words, -1 / n mod 2^32, the modulus and R^2 mod n
     * (R = 2^2048), both little-endian, and the exponent.
     */
    private fun adbPublicKey(key: RSAPublicKey): ByteArray {
        val word = BigInteger.ONE.shiftLeft(32)
        fun littleEndian(value: BigInteger) = value.toByteArray().reversedArray().copyOf(MODULUS_SIZE)
        return ByteBuffer.allocate(2 * 4 + 2 * MODULUS_SIZE + 4).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(MODULUS_SIZE / 4)
            .putInt(key.modulus.modInverse(word).negate().mod(word).toInt())
            .put(littleEndian(key.modulus))
            .put(littleEndian(BigInteger.ONE.shiftLeft(MODULUS_SIZE * 8 * 2).mod(key.modulus)))
            .putInt(key.publicExponent.toInt())
            .array()
    }

    private const val MODULUS_SIZE = 256
}
