/*
 * Holds the RSA key pair that identifies this client to adbd. configure points it at a store; the
 * pair is read from there, or made and saved on first use. The public key is sent base64-encoded
 * with the device name, as adb does.
 */
package com.bravevik.kadb.cert

import com.bravevik.kadb.cert.platform.defaultDeviceName
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateCrtKey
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
        "${Base64.getEncoder().encodeToString(keyPair().public.encoded)} ${defaultDeviceName(null)}\u0000"
            .toByteArray()
}
