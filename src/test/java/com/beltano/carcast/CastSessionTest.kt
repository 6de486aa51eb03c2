package com.beltano.carcast

import android.view.View
import com.beltano.carcast.engine.TaskList
import com.beltano.carcast.service.CastState
import com.beltano.carcast.stubs.StandInApps
import com.beltano.carcast.stubs.StandInEncoder
import com.beltano.carcast.stubs.StandInParcelFileDescriptor
import com.beltano.carcast.ui.MainActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowSystemClock
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInEncoder::class, StandInParcelFileDescriptor::class])
@LooperMode(LooperMode.Mode.PAUSED)
class CastSessionTest {
    private val port = ServerSocket(0).use { it.localPort }

    private val host = Host()

    private fun cast(): View {
        host.setPort(port)
        host.skipOnboarding()
        host.pair()
        val toggle = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<View>(R.id.toggle)
        toggle.performClick()
        assertTrue(host.pump { CastState.status.value.running })
        return toggle
    }

    @Test
    fun startButtonCastsToAViewerThatPassesThePin() {
        val toggle = cast()

        assertTrue(http("GET", "/").second.contains("<html"))
        assertEquals(403, http("POST", "/auth", "000000x").first)
        assertEquals(403, http("GET", "/apps?t=nothing").first)
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught += error }
        Socket("127.0.0.1", port).use { it.getOutputStream().write("GET /apps?t=%zz HTTP/1.1\r\n\r\n".toByteArray()); it.getInputStream().read() }
        val token = http("POST", "/auth", CastState.status.value.pin).second
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), uncaught)
        assertEquals(200, http("GET", "/apps?t=$token").first)

        viewer(token) { head, input, output ->
            assertTrue(head[0].contains("101"))
            assertTrue(head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="))
            val greeting = List(3) { text(input) }
            assertEquals(listOf("caps", "layout", "mode"), greeting.map { it.substringBefore(' ') })
            send(output, "layout split")
            assertTrue(host.pump { CastState.status.value.viewers == 1 })
            assertTrue(generateSequence { text(input) }.any { it.startsWith("layout ") })
        }

        toggle.performClick()
        assertTrue(host.pump { !CastState.status.value.running })
    }

    @Test
    fun viewerGetsKeyFramesWithParameterSetsOnRequestAndAudio() {
        val toggle = cast()
        val token = http("POST", "/auth", CastState.status.value.pin).second
        viewer(token) { _, input, output ->
            assertTrue(text(input).split(' ').contains("audio"))
            val first = packet(input)
            assertEquals(listOf(1, SPS), listOf(first[0].toInt(), first[9 + 4].toInt() and 0x1f))
            assertTrue(generateSequence { packet(input) }.windowed(10).take(200).any { ten -> ten.none { it[0] == KEY } })
            ShadowSystemClock.advanceBy(Duration.ofMillis(300))
            send(output, "key")
            assertTrue(List(12) { packet(input) }.any { it[0] == KEY })
        }
        viewer(token, "/audio?") { _, input, _ -> assertEquals(9 + 3840, packet(input).size) }
        toggle.performClick()
        assertTrue(host.pump { !CastState.status.value.running })
    }

    @Test
    fun viewerLaunchesAPhoneAppAndItMovesBetweenPhoneAndCar() {
        File(System.getenv("CARCAST_TASKS")).delete()
        StandInApps.install(host.app, "com.waze:Waze,com.spotify.music:Spotify")
        val toggle = cast()
        val token = http("POST", "/auth", CastState.status.value.pin).second
        val apps = JSONArray(http("GET", "/apps?t=$token").second)
        assertEquals(listOf("com.spotify.music", "com.waze"), List(apps.length()) { apps.getJSONObject(it).getString("p") })
        assertTrue(http("GET", "/icon?p=com.waze&t=$token").second.startsWith("\uFFFDPNG"))
        fun stackList() = ProcessBuilder("cmd", "activity", "stack", "list").start().inputStream.bufferedReader().readText()
        fun onPhone() = TaskList.visibleTask(stackList(), 0, emptySet())?.packageName
        viewer(token) { _, input, output ->
            repeat(3) { text(input) }
            send(output, "launch com.waze")
            assertTrue(host.pump { stackList().contains("com.waze") })
            assertNull(onPhone())
            send(output, "phone")
            assertTrue(host.pump { onPhone() == "com.waze" })
            File(System.getenv("CARCAST_GETEVENT")).appendText("EV_KEY KEY_VOLUMEUP DOWN\nEV_KEY KEY_VOLUMEDOWN DOWN\n")
            assertTrue(generateSequence { text(input) }.any { it == "opened com.waze" })
            assertNull(onPhone())
        }
        toggle.performClick()
        assertTrue(host.pump { !CastState.status.value.running })
    }

    private fun viewer(token: String, path: String = "/video?pane=0", use: (List<String>, DataInputStream, OutputStream) -> Unit) =
        Socket("127.0.0.1", port).use { socket ->
            val output = socket.getOutputStream()
            output.write(("GET $path&t=$token HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").toByteArray())
            val input = DataInputStream(socket.getInputStream())
            use(generateSequence { line(input) }.takeWhile(String::isNotEmpty).toList(), input, output)
        }

    private fun send(output: OutputStream, line: String) {
        val message = line.toByteArray()
        val mask = byteArrayOf(1, 2, 3, 4)
        output.write(byteArrayOf(0x81.toByte(), (0x80 or message.size).toByte()) + mask +
            ByteArray(message.size) { (message[it].toInt() xor mask[it % 4].toInt()).toByte() })
    }

    private fun http(method: String, path: String, body: String? = null): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to (stream?.use { String(it.readBytes()) } ?: "")
    }

    private fun line(input: DataInputStream): String? =
        generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
            .map(Int::toChar).joinToString("").trimEnd('\r')

    /** The next text frame from the server, skipping binary ones. */
    private fun text(input: DataInputStream): String = String(next(input, 1))

    /** The next binary frame from the server, skipping text ones. */
    private fun packet(input: DataInputStream): ByteArray = next(input, 2)

    private fun next(input: DataInputStream, wanted: Int): ByteArray {
        while (true) {
            val opcode = input.readUnsignedByte() and 0x0f
            val length = when (val size = input.readUnsignedByte() and 0x7f) {
                126 -> input.readUnsignedShort()
                127 -> input.readLong().toInt()
                else -> size
            }
            val data = ByteArray(length).also(input::readFully)
            if (opcode == wanted) return data
        }
    }

    private companion object {
        const val KEY: Byte = 1
        const val SPS = 7
    }
}
