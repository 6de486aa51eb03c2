/*
 * What Android does around the app, for the start and the tests under Robolectric: the device
 * stand-ins, the phone's adbd (one per run), and started services created once and given each
 * start command.
 */
package com.beltano.carcast

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import com.beltano.carcast.setup.PairingService
import com.beltano.carcast.stubs.StandInAdbd
import com.beltano.carcast.stubs.StandInAudioCapture
import com.beltano.carcast.stubs.StandInEncoder
import com.beltano.carcast.stubs.StandInKeyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var clock = System.currentTimeMillis()

    init {
        StandInKeyStore.install()
        StandInEncoder.install()
        StandInAudioCapture.install()
    }

    fun setPort(port: Int) = PreferenceManager.getDefaultSharedPreferences(app).edit().putString("port", "$port").commit()

    fun skipOnboarding() = app.getSharedPreferences("onboarding", 0).edit().putBoolean("done", true).commit()

    /** Pairs with the phone's adbd through PairingService, which then has adb launch the shell helper. */
    fun pair() {
        PairingService.submit(app, CODE, adbd.pairing)
        pump { PairingService.state.value == PairingService.State.Working }
        pump(PAIR_MS) { PairingService.state.value is PairingService.State.Done }
    }

    /** Runs the main looper, its clock kept with real time, and the services started so far, until [done] or [timeoutMs]. */
    fun pump(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            while (true) deliver(shadowOf(app).nextStartedService ?: break)
            if (done()) return true
            Thread.sleep(IDLE_MS)
        }
        return false
    }

    fun service(name: Class<out Service>): Service? = services[name.name]?.get()

    private fun deliver(intent: Intent) {
        val name = intent.component?.className ?: return
        val controller = services.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    companion object {
        const val IDLE_MS = 20L
        const val PAIR_MS = 60_000L
        const val CODE = "482913"
        val adbd by lazy { StandInAdbd.start(CODE) }
    }
}
