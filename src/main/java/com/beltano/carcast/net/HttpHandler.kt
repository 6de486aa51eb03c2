package com.beltano.carcast.net

import java.io.IOException

/** Routes requests to the app: static assets, HTTP API, and WebSocket sessions. */
interface HttpHandler {
    @Throws(IOException::class)
    fun handle(request: HttpRequest): HttpResponse
    @Throws(IOException::class)
    fun onWebSocket(request: HttpRequest, session: WebSocketSession)
}
