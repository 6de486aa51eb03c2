/*
 * The shell-side service that ShellMain hands to the app. It runs commands, injects input into a
 * display, owns the virtual displays of independent panes and captures audio into a pipe, all with
 * the shell uid. A getevent reader feeds VolumeCombo and tells the listener to send the phone app
 * to the car when both volume keys are pressed together.
 */
package com.beltano.carcast.privileged

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.system.exitProcess

class PrivilegedService(private val context: Context) : IPrivilegedService.Stub() {
    /**
     * Volatile because binder threads set it while the volume-combo thread reads it.
     */
    @Volatile private var listener: IShellListener? = null
    /**
     * A concurrent map because binder calls can arrive on several threads; its keys are the
     * display ids returned to the app.
     */
    private val displays = ConcurrentHashMap<Int, VirtualDisplay>()
    /**
     * Holds the current capture; the capture thread keeps reading only while this still points at
     * its own AudioRecord.
     */
    @Volatile private var recorder: AudioRecord? = null

    init {
        // 음량 두 키를 함께 누르면 폰 앱을 차량으로 보낸다
        thread(isDaemon = true, name = "volume-combo") {
            val combo = VolumeCombo()
            runCatching {
                // forEachLine blocks for as long as getevent prints; each line goes to
                // VolumeCombo, and a failing listener call is swallowed so the reader keeps going.
                ProcessBuilder("getevent", "-l").start().inputStream.bufferedReader().forEachLine { line ->
                    if (combo.onLine(line)) runCatching { listener?.onSendToCar() }
                }
            }.onFailure { Log.w(TAG, "getevent 실패", it) }
        }
    }

    override fun run(command: Array<String>): String {
        // Stderr is merged into stdout, and the whole output is read before waitFor so a full pipe
        // cannot stall the child; the exit code is not returned.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        process.waitFor()
        return out
    }

    override fun reset() {
        listener = null
        stopAudio()
        // The keys are copied first because releaseDisplay removes entries from the same map.
        displays.keys.toList().forEach(::releaseDisplay)
    }

    override fun setListener(listener: IShellListener?) {
        this.listener = listener
    }

    override fun injectMotion(event: MotionEvent, displayId: Int) = inject(event, displayId)

    override fun injectKey(event: KeyEvent, displayId: Int) = inject(event, displayId)

    /** The display id and the inject call are hidden API, reached by reflection. */
    private fun inject(event: InputEvent, displayId: Int) {
        InputEvent::class.java.getMethod("setDisplayId", Int::class.java).invoke(event, displayId)
        val input = context.getSystemService(InputManager::class.java)
        // The event is injected into the display whose id was set just above.
        InputManager::class.java.getMethod("injectInputEvent", InputEvent::class.java, Int::class.java)
            .invoke(input, event, INJECT_ASYNC)
    }

    override fun createDisplay(name: String, width: Int, height: Int, densityDpi: Int, surface: Surface): Int {
        val display = context.getSystemService(DisplayManager::class.java)
            .createVirtualDisplay(name, width, height, densityDpi, surface, DISPLAY_FLAGS)
        // The new display's id becomes its key in displays and the value returned to the app.
        val id = display.display.displayId
        displays[id] = display
        return id
    }

    override fun updateDisplay(displayId: Int, width: Int, height: Int, densityDpi: Int, surface: Surface) {
        // Ids not in the map, such as ones already released, are ignored.
        val display = displays[displayId] ?: return
        display.resize(width, height, densityDpi)
        display.surface = surface
    }

    override fun releaseDisplay(displayId: Int) {
        // Removing before release means a second call with the same id does nothing.
        displays.remove(displayId)?.release()
    }

    override fun startAudio(sampleRate: Int): ParcelFileDescriptor {
        // Only one capture runs at a time, so any previous one is stopped first.
        stopAudio()
        val channel = AudioFormat.CHANNEL_IN_STEREO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        // The buffer holds at least four frames of 3840 bytes, 15360 bytes; at 16-bit stereo one
        // frame is 960 samples per channel, which is 20 ms at 48000 Hz.
        val size = AudioRecord.getMinBufferSize(sampleRate, channel, encoding).coerceAtLeast(FRAME_BYTES * 4)
        val record = AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, sampleRate, channel, encoding, size)
        // The read end goes to the caller; the write end belongs to the capture thread, which
        // closes it when the loop ends so the reader sees end of stream.
        val (read, write) = ParcelFileDescriptor.createPipe()
        record.startRecording()
        recorder = record
        thread(isDaemon = true, name = "audio-capture") {
            ParcelFileDescriptor.AutoCloseOutputStream(write).use { out ->
                val buffer = ByteArray(FRAME_BYTES)
                runCatching {
                    // stopAudio or a newer startAudio replaces recorder, which ends this loop; a
                    // negative read result or a failed write ends it too.
                    while (recorder === record) {
                        val n = record.read(buffer, 0, buffer.size)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                    }
                }
            }
        }
        return read
    }

    override fun stopAudio() {
        val record = recorder ?: return
        // Clearing recorder first lets the capture loop see that its record is no longer current.
        recorder = null
        runCatching { record.stop() }
        record.release()
    }

    /** ShellMain runs with CLASSPATH set to the APK that started it. */
    override fun codePath(): String = System.getProperty("java.class.path").orEmpty()

    override fun destroy() {
        // Displays, listener and audio are released before the process exits.
        reset()
        exitProcess(0)
    }

    private companion object {
        const val TAG = "CarCastShell"
        const val INJECT_ASYNC = 0
        const val FRAME_BYTES = 3840
        /**
         * A public display that shows only what is launched onto it, rather than mirroring another
         * display.
         */
        const val DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
    }
}
