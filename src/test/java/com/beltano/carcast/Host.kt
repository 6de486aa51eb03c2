/*
 * What Android does around the app, for the start and the tests under Robolectric: the device
 * stand-ins, the shell helper's binder handed in through ShellProvider as ShellMain does, and
 * started services created once and given each start command.
 */
package com.beltano.carcast

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.preference.PreferenceManager
import com.beltano.carcast.privileged.PrivilegedService
import com.beltano.carcast.privileged.ShellProvider
import com.beltano.carcast.stubs.StandInAudioCapture
import com.beltano.carcast.stubs.StandInEncoder
import com.beltano.carcast.stubs.StandInKeyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBinder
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

    /** Runs the shell helper as adb would: CLASSPATH is the APK, its binder comes from the shell uid. */
    fun deliverShell() {
        System.setProperty("java.class.path", app.applicationInfo.sourceDir)
        ShadowBinder.setCallingUid(SHELL_UID)
        app.contentResolver.call(
            "${app.packageName}.shell", ShellProvider.METHOD_BINDER, null,
            Bundle().apply { putBinder(ShellProvider.KEY_BINDER, PrivilegedService(app)) },
        )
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
        const val SHELL_UID = 2000
        const val IDLE_MS = 20L
    }
}
