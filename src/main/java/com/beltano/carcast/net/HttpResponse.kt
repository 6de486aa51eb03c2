package com.beltano.carcast.net

import java.io.OutputStream

class HttpResponse(
    val status: Int,
    val contentType: String,
    /** Exact byte length of the body. */
    val length: Long,
    val writeBody: (OutputStream) -> Unit,
) {
    companion object {
        fun bytes(status: Int, contentType: String, body: ByteArray) =
            HttpResponse(status, contentType, body.size.toLong()) { it.write(body) }

        fun text(status: Int, body: String) =
            bytes(status, "text/plain; charset=utf-8", body.toByteArray())
    }
}
