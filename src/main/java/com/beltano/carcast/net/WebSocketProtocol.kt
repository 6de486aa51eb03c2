/*
 * The RFC 6455 handshake value: SHA-1 of the client key joined with the fixed GUID, in base64.
 */
package com.beltano.carcast.net

import java.security.MessageDigest
import java.util.Base64

object WebSocketProtocol {
    private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

    fun acceptKey(key: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key.trim() + GUID).toByteArray()))
}
