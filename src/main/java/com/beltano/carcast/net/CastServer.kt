/*
 * Serves the viewer page and its API for one casting session. The page comes from the app's
 * assets; POST /auth trades the PIN for a remembered viewer token, and every other call carries the
 * PIN or a token in "t". /video?pane=N is a WebSocket that streams the pane's hub and takes the
 * viewer's input lines, /audio streams the audio hub, /apps and /icon list the launchable apps and
 * /diagnostics stores a report. The HTTPS port is the one the page prefers.
 */
package com.beltano.carcast.net

import java.io.IOException

class CastServer(
    private val control: CastControl,
    private val gate: PinGate,
    private val port: Int,
    private val httpsPort: Int,
    private val asset: (String) -> ByteArray?,
) : HttpHandler {

    override fun handle(request: HttpRequest): HttpResponse {
        val path = request.path.removePrefix("/").ifEmpty { "index.html" }
        if (request.method == "POST" && path == "auth") {
            return if (gate.check(String(request.body).trim())) {
                HttpResponse.text(200, control.newViewerToken())
            } else {
                HttpResponse.text(403, "PIN")
            }
        }
        if (path in API && !gate.check(request.query["t"])) return HttpResponse.text(403, "PIN")
        return when (path) {
            "apps" -> HttpResponse.bytes(200, "application/json", control.appsJson().toByteArray())
            "icon" -> control.appIcon(request.query["p"].orEmpty())
                ?.let { HttpResponse.bytes(200, "image/png", it) } ?: HttpResponse.text(404, "")
            "diagnostics" -> {
                control.onDiagnostics(String(request.body))
                HttpResponse.text(200, "")
            }
            "ports" -> HttpResponse.text(200, "$port $httpsPort")
            else -> asset(path)?.let { HttpResponse.bytes(200, contentType(path), it) }
                ?: HttpResponse.text(404, "")
        }
    }

    override fun onWebSocket(request: HttpRequest, session: WebSocketSession) {
        if (!gate.check(request.query["t"])) return
        val pane = request.query["pane"]?.toIntOrNull() ?: 0
        val hub = (if (request.path == "/audio") control.audioHub else control.hub(pane)) ?: return
        session.send("caps ${control.capabilities}")
        session.send("layout ${control.layout}")
        session.send("mode ${control.connectionName}")
        val counted = object : VideoHub.Sender {
            override fun send(message: Any) {
                session.send(message)
                if (message is ByteArray) control.onBytesSent(message.size)
            }
        }
        val viewer = hub.add(counted)
        control.onViewersChanged()
        try {
            while (true) onMessage(pane, session.receive() ?: break)
        } catch (_: IOException) {
            // The viewer went away.
        } finally {
            viewer.close()
            control.onViewersChanged()
        }
    }

    /** One input line from the viewer: a verb and its space-separated fields. */
    private fun onMessage(pane: Int, line: String) {
        val parts = line.trim().split(" ")
        when (parts[0]) {
            "t" -> if (parts.size >= 5) control.onTouch(
                pane, parts[1].first(), parts[2].toIntOrNull() ?: return,
                parts[3].toFloatOrNull() ?: return, parts[4].toFloatOrNull() ?: return,
            )
            "b" -> parts.getOrNull(1)?.let { control.onButton(pane, it) }
            "v" -> control.onViewport(pane, parts.getOrNull(1)?.toIntOrNull() ?: return, parts.getOrNull(2)?.toIntOrNull() ?: return)
            "stats" -> ViewerStats.parse(parts)?.let(control::onStats)
            "launch" -> parts.getOrNull(1)?.let { control.onLaunch(pane, it) }
            "phone" -> control.onSendToPhone(pane)
            "layout" -> control.onLayout(parts.getOrNull(1) == "split")
            "key" -> control.requestKeyFrame(pane)
        }
    }

    private fun contentType(path: String) = when (path.substringAfterLast('.')) {
        "html" -> "text/html; charset=utf-8"
        "js" -> "text/javascript; charset=utf-8"
        "css" -> "text/css; charset=utf-8"
        else -> "application/octet-stream"
    }

    private companion object {
        val API = setOf("apps", "icon", "diagnostics")
    }
}
