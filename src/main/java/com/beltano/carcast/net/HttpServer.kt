package com.beltano.carcast.net

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructTimeval
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.Collections
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * The embedded HTTP/1.1 server. Each listen socket handles static assets,
 * the small blocking HTTP API, and WebSocket upgrades.
 */
class HttpServer(private val handler: HttpHandler, private val log: (String) -> Unit = {}) {
    private val listeners: MutableList<ServerSocket> = Collections.synchronizedList(mutableListOf())
    private val connections: MutableSet<Socket> = Collections.synchronizedSet(mutableSetOf())

    /** Serves `socket` until `stop()`. The server owns and closes it. With a
     *  TLS context, TLS and plaintext clients are detected per connection and
     *  either handshake or get a 301 to the HTTPS address. */
    fun listen(socket: ServerSocket, tls: SSLContext? = null) {
        listeners += socket
        thread(name = "http-accept-${socket.localPort}", isDaemon = true) {
            try {
                while (true) {
                    val connection = socket.accept()
                    thread(name = "http-connection", isDaemon = true) {
                        if (tls == null) serve(connection) else serveSecure(connection, tls)
                    }
                }
            } catch (_: IOException) {
                // stop() closed the listeners.
            }
        }
    }

    fun stop() {
        synchronized(listeners) {
            listeners.forEach { runCatching { it.close() } }
        }
        val open = synchronized(connections) { connections.toList() }
        open.forEach { runCatching { it.close() } }
    }

    private fun serve(socket: Socket) {
        connections += socket
        try {
            socket.tcpNoDelay = true
            socket.soTimeout = READ_TIMEOUT_MS
            val input = BufferedInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            val request = readRequest(input, socket.inetAddress.hostAddress.orEmpty()) ?: return
            val key = request.headers["sec-websocket-key"]
            if (request.headers["upgrade"].equals("websocket", true) && key != null) {
                output.write(
                    ("HTTP/1.1 101 Switching Protocols\r\n" +
                        "Upgrade: websocket\r\n" +
                        "Connection: Upgrade\r\n" +
                        "Sec-WebSocket-Accept: ${WebSocketProtocol.acceptKey(key)}\r\n\r\n")
                        .toByteArray(),
                )
                output.flush()
                socket.soTimeout = 0
                handler.onWebSocket(request, WebSocketSession(input, output))
            } else {
                writeResponse(output, handler.handle(request))
            }
        } catch (error: IOException) {
            log("${error.message}")
        } finally {
            connections -= socket
            runCatching { socket.close() }
        }
    }

    private fun serveSecure(raw: Socket, tls: SSLContext) {
        try {
            when (peekFirstByte(raw)) {
                TLS_HANDSHAKE -> {
                    val secure = tls.socketFactory
                        .createSocket(raw, raw.inetAddress.hostAddress, raw.port, true)
                        as SSLSocket
                    secure.useClientMode = false
                    serve(secure)
                }
                -1 -> raw.close()
                else -> redirectToHttps(raw, BufferedInputStream(raw.getInputStream()))
            }
        } catch (error: Exception) {
            log("${error.message}")
            runCatching { raw.close() }
        }
    }

    private fun peekFirstByte(socket: Socket) = ParcelFileDescriptor.fromSocket(socket).use { pfd ->
        val fd = pfd.fileDescriptor
        Os.setsockoptTimeval(
            fd,
            OsConstants.SOL_SOCKET,
            OsConstants.SO_RCVTIMEO,
            StructTimeval.fromMillis(READ_TIMEOUT_MS.toLong()),
        )
        val buffer = ByteArray(1)
        val read = Os.recvfrom(fd, buffer, 0, 1, OsConstants.MSG_PEEK, null)
        Os.setsockoptTimeval(
            fd,
            OsConstants.SOL_SOCKET,
            OsConstants.SO_RCVTIMEO,
            StructTimeval.fromMillis(0L),
        )
        if (read <= 0) -1 else buffer[0].toInt() and 0xff
    }

    private fun redirectToHttps(socket: Socket, input: InputStream) {
        socket.use {
            val parts = readLine(input)?.split(" ") ?: return
            val path = parts.getOrNull(1) ?: return
            var host: String? = null
            while (true) {
                val line = readLine(input) ?: break
                if (line.isEmpty()) break
                if (line.startsWith("host:", ignoreCase = true)) {
                    host = line.drop(5).trim()
                }
            }
            val target = host?.takeIf(String::isNotEmpty)
                ?: "${socket.localAddress.hostAddress}:${socket.localPort}"
            val location = "https://$target${if (path.startsWith("/")) path else "/"}"
            log("일반 연결을 보안 주소로 넘김: $location")
            socket.getOutputStream().apply {
                write(
                    ("HTTP/1.1 301 Moved Permanently\r\n" +
                        "Location: $location\r\n" +
                        "Content-Length: 0\r\n" +
                        "Connection: close\r\n\r\n").toByteArray(),
                )
                flush()
            }
        }
    }

    private fun writeResponse(output: OutputStream, response: HttpResponse) {
        output.write(
            ("HTTP/1.1 ${response.status} ${reason(response.status)}\r\n" +
                "Content-Type: ${response.contentType}\r\n" +
                "Content-Length: ${response.length}\r\n" +
                "Cache-Control: no-store\r\n" +
                "Connection: close\r\n\r\n").toByteArray(),
        )
        response.writeBody(output)
        output.flush()
    }

    private fun reason(status: Int) = when (status) {
        200 -> ""
        400 -> "Bad Request"
        403 -> "Forbidden"
        404 -> "Not Found"
        413 -> "Payload Too Large"
        else -> "Error"
    }

    private fun readRequest(input: InputStream, remote: String): HttpRequest? {
        val requestLine = readLine(input) ?: return null
        val parts = requestLine.split(" ")
        if (parts.size < 3) return null
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: return null
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) {
                headers[line.take(colon).trim().lowercase()] = line.drop(colon + 1).trim()
            }
            if (headers.size > MAX_HEADERS) return null
        }
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        if (contentLength < 0 || contentLength > MAX_BODY) return null
        val body = ByteArray(contentLength)
        DataInputStream(input).readFully(body)
        val target = parts[1]
        return HttpRequest(
            method = parts[0],
            path = target.substringBefore('?'),
            query = try { parseQuery(target.substringAfter('?', "")) } catch (_: IllegalArgumentException) { return null },
            headers = headers,
            body = body,
            remote = remote,
        )
    }

    private fun parseQuery(query: String) = query.split('&').filter(String::isNotEmpty).associate {
        val key = it.substringBefore('=')
        val value = it.substringAfter('=', "")
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (line.size() < MAX_LINE) {
            when (val next = input.read()) {
                -1 -> return null
                '\n'.code -> return line.toString(Charsets.ISO_8859_1.name()).trimEnd('\r')
                else -> line.write(next)
            }
        }
        return null
    }

    private companion object {
        const val READ_TIMEOUT_MS = 10_000
        const val MAX_LINE = 8192
        const val MAX_HEADERS = 64
        const val MAX_BODY = 256 * 1024
        const val TLS_HANDSHAKE = 0x16
    }
}
