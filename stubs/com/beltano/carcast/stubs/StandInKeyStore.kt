/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks. It is a JCA provider named
 * "AndroidKeyStore": the KeyStore keeps entries in memory for the life of the process, and the EC
 * KeyPairGenerator reads the alias, subject, serial and dates of a KeyGenParameterSpec, makes the
 * key pair, signs its certificate with it (BouncyCastle) and stores the entry, as the device does.
 */
package com.beltano.carcast.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Registers a Store and an EC Generator that share one PKCS12 KeyStore in memory, so a pair that
 * the Generator makes under an alias is read back through KeyStore.getInstance("AndroidKeyStore")
 * once install has added the provider.
 */
class StandInKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        // Only EC key pairs can be generated here, unlike AndroidKeyStore, which also generates
        // RSA pairs.
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        private val store get() = entries
        override fun engineGetKey(alias: String, password: CharArray?): Key? = store.getKey(alias, PASSWORD)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = store.getCertificateChain(alias)
        override fun engineGetCertificate(alias: String): Certificate? = store.getCertificate(alias)
        override fun engineGetCreationDate(alias: String): Date? = store.getCreationDate(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            store.setKeyEntry(alias, key, PASSWORD, chain)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = store.setCertificateEntry(alias, cert)
        override fun engineDeleteEntry(alias: String) = store.deleteEntry(alias)
        override fun engineAliases(): Enumeration<String> = store.aliases()
        override fun engineContainsAlias(alias: String) = store.containsAlias(alias)
        override fun engineSize() = store.size()
        override fun engineIsKeyEntry(alias: String) = store.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String) = store.isCertificateEntry(alias)
        override fun engineGetCertificateAlias(cert: Certificate): String? = store.getCertificateAlias(cert)
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec)
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            val subject = X500Name(spec.certificateSubject.name)
            val holder = JcaX509v3CertificateBuilder(
                subject, spec.certificateSerialNumber, spec.certificateNotBefore, spec.certificateNotAfter,
                subject, pair.public,
            ).build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            val certificate = JcaX509CertificateConverter().getCertificate(holder)
            entries.setKeyEntry(spec.keystoreAlias, pair.private, PASSWORD, arrayOf(certificate))
            // The returned private key is an ordinary EC key whose encoded form can be read,
            // unlike an AndroidKeyStore private key, which gives none.
            return pair
        }
    }

    companion object {
        /** The key manager reads keys with a null password, which PKCS12 entries need as empty. */
        private val PASSWORD = CharArray(0)
        private val entries: KeyStore = KeyStore.getInstance("PKCS12").apply { load(null) }

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInKeyStore())
        }
    }
}
