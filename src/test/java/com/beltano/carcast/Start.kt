/*
 * The start: does what Android does to run the app and no more. Robolectric hosts the process;
 * this class creates CarCastApp, launches the launcher activity and presses its start button, so
 * CastService and CastEngine come up through the app's own code. The shell helper that adb would
 * launch is made here and handed in through ShellProvider, as ShellMain does. The cast server then
 * listens on the configured HTTP port (HTTPS on the next one) until the process is interrupted.
 */
package com.beltano.carcast

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.preference.PreferenceManager
import com.beltano.carcast.privileged.PrivilegedService
import com.beltano.carcast.privileged.ShellProvider
import com.beltano.carcast.service.CastState
import com.beltano.carcast.stubs.StandInEncoder
import com.beltano.carcast.stubs.StandInKeyStore
import com.beltano.carcast.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInEncoder::class])
@LooperMode(LooperMode.Mode.PAUSED)
class Start {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        StandInKeyStore.install()
        StandInEncoder.install()
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app).edit()
        System.getProperty("carcast.port")?.let { prefs.putString("port", it) }
        // Robolectric's AudioRecord returns silence without waiting and its pipes are plain files,
        // so shell audio capture would fill the disk here: the start leaves Wi-Fi audio off.
        prefs.putBoolean("wifi_audio", false).commit()
        app.getSharedPreferences("onboarding", 0).edit().putBoolean("done", true).commit()
        // The shell helper runs with CLASSPATH set to the APK and delivers its binder as the shell uid.
        System.setProperty("java.class.path", app.applicationInfo.sourceDir)
        ShadowBinder.setCallingUid(SHELL_UID)
        app.contentResolver.call(
            "${app.packageName}.shell", ShellProvider.METHOD_BINDER, null,
            Bundle().apply { putBinder(ShellProvider.KEY_BINDER, PrivilegedService(app)) },
        )
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: Intent(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        activity.findViewById<android.view.View>(R.id.toggle).performClick()
        var announced = false
        while (!Thread.currentThread().isInterrupted) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let(::deliver)
            val status = CastState.status.value
            if (!announced && (status.running || status.error != null)) {
                announced = true
                println(if (status.running) "CarCast: http://127.0.0.1:${status.httpPort}/ https://127.0.0.1:${status.tlsPort}/ PIN ${status.pin}" else "CarCast: ${status.error}")
            }
            Thread.sleep(IDLE_MS)
        }
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** Creates a started service once and hands it each start command, as the system does. */
    private fun deliver(intent: Intent) {
        val name = intent.component?.className ?: return
        val controller = services.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    private companion object {
        const val SHELL_UID = 2000
        const val IDLE_MS = 20L
    }
}
