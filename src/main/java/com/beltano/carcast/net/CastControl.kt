package com.beltano.carcast.net

import java.io.IOException

/** Commands and queries the server needs from the app. */
interface CastControl {
    fun onTouch(pane: Int, kind: Char, pointer: Int, x: Float, y: Float)
    fun onButton(pane: Int, name: String)
    /** A viewer reported a pane's size. */
    fun onViewport(pane: Int, width: Int, height: Int)
    fun onStats(stats: ViewerStats)
    @Throws(IOException::class)
    fun onDiagnostics(json: String)
    fun onLaunch(pane: Int, packageName: String)
    /** Move the app on a pane onto the phone. */
    fun onSendToPhone(pane: Int)
    fun onLayout(split: Boolean)
    fun appsJson(): String
    fun appIcon(packageName: String): ByteArray?
    val capabilities: String
    fun hub(pane: Int): VideoHub?
    val audioHub: VideoHub?
    /** Asks for a new keyframe on a pane. */
    fun requestKeyFrame(pane: Int)
    /** Reports the size of a message sent to a viewer. */
    fun onBytesSent(size: Int)
    val layout: String
    val connectionName: String
    @Throws(IOException::class)
    fun newViewerToken(): String
    fun onViewersChanged()
}
