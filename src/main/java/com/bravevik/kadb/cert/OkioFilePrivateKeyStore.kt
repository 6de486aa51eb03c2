/*
 * Keeps the private key as a PKCS#8 PEM file at the given path.
 */
package com.bravevik.kadb.cert

import java.security.KeyFactory
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import okio.FileSystem
import okio.Path

class OkioFilePrivateKeyStore(private val path: Path) : PrivateKeyStore {
    override fun load(): RSAPrivateCrtKey? {
        if (!FileSystem.SYSTEM.exists(path)) return null
        val body = FileSystem.SYSTEM.read(path) { readUtf8() }
            .lines().filterNot { it.startsWith("-----") }.joinToString("")
        return KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(body))) as RSAPrivateCrtKey
    }

    override fun save(key: RSAPrivateCrtKey) {
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(key.encoded)
        path.parent?.let(FileSystem.SYSTEM::createDirectories)
        FileSystem.SYSTEM.write(path) { writeUtf8("$BEGIN\n$body\n$END\n") }
    }

    private companion object {
        const val BEGIN = "-----BEGIN PRIVATE KEY-----"
        const val END = "-----END PRIVATE KEY-----"
    }
}
