/*
 * The start: does what Android does to run the app and no more. Robolectric hosts the process;
 * this class creates CarCastApp, launches the launcher activity and presses its start button, so
 * CastService and CastEngine come up through the app's own code. The shell helper that adb would
 * launch is made here and handed in through ShellProvider, as ShellMain does. The cast server then
 * listens on the configured HTTP port (HTTPS on the next one) until the process is interrupted.
 */
package com.beltano.carcast

import android.content.Intent
import com.beltano.carcast.service.CastState
import com.beltano.carcast.stubs.StandInEncoder
import com.beltano.carcast.stubs.StandInOs
import com.beltano.carcast.stubs.StandInParcelFileDescriptor
import com.beltano.carcast.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInEncoder::class, StandInParcelFileDescriptor::class, StandInOs::class])
@LooperMode(LooperMode.Mode.PAUSED)
class Start {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val host = Host()
        System.getProperty("carcast.port")?.toIntOrNull()?.let(host::setPort)
        host.skipOnboarding()
        host.deliverShell()
        val app = host.app
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: Intent(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        activity.findViewById<android.view.View>(R.id.toggle).performClick()
        host.pump { CastState.status.value.let { it.running || it.error != null } }
        val status = CastState.status.value
        println(if (status.running) "CarCast: http://127.0.0.1:${status.httpPort}/ https://127.0.0.1:${status.tlsPort}/ PIN ${status.pin}" else "CarCast: ${status.error}")
        while (!Thread.currentThread().isInterrupted) host.pump(Long.MAX_VALUE / 4) { false }
    }
}
