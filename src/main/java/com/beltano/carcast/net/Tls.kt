/*
 * Builds a server SSLContext whose key material comes from one Android keystore alias, creating
 * that entry on first use. createContext loads the keystore and generates the key pair if the
 * alias is missing. Only then does it hand the store to a default KeyManagerFactory, so the entry
 * exists before the factory reads it. Later calls reuse the stored key and its certificate.
 */
package com.beltano.carcast.net

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec
import java.util.Calendar
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.security.auth.x500.X500Principal

/** TLS server context backed by a self-signed EC key kept in the Android
 *  keystore, so the private key never leaves the keystore. */
object Tls {

    private const val STORE = "AndroidKeyStore"
    private const val ALIAS = "carcast-server"

    fun createContext(): SSLContext {
        // A KeyStore must be loaded before it can be queried, and the Android keystore takes no
        // input stream, hence null.
        val keyStore = KeyStore.getInstance(STORE).apply { load(null) }
        // Reuse the existing key rather than generating one per start.
        if (!keyStore.containsAlias(ALIAS)) generateKey()

        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, null) }
        return SSLContext.getInstance("TLS").apply {
            // Null trust managers and a null random source select the platform defaults. The
            // server presents the self-signed certificate from the keystore entry.
            init(keys.keyManagers, null, null)
        }
    }

    /** Generates a self-signed P-256 signing key, valid for ten years, in the
     *  Android keystore. */
    private fun generateKey() {
        val start = Calendar.getInstance()
        val end = Calendar.getInstance().apply { add(Calendar.YEAR, 10) }
        val spec = KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_SIGN,
        ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE)
            .setCertificateSubject(X500Principal("CN=CarCast"))
            .setCertificateSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
            .setCertificateNotBefore(start.time)
            .setCertificateNotAfter(end.time)
            .build()
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE)
            .apply { initialize(spec) }
            .generateKeyPair()
    }

}
