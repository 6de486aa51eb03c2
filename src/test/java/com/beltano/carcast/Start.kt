/*
 * The start: does what Android does to run the app and no more. Robolectric hosts the process;
 * this class creates CarCastApp, launches the launcher activity and presses its start button, so
 * CastService and CastEngine come up through the app's own code. The run names the apps installed
 * on the phone (-Dcarcast.apps=pkg:Label,...) and the mode (-Dcarcast.mode=builtin|mirror, saved as
 * the settings screen saves it). In Builtin the phone's adbd stand-in shows its pairing code, the
 * main screen opens the setup screen, and the start types the run's code (-Dcarcast.code) there,
 * prints the setup screen's state lines as they change and, once paired (adb then launched the
 * shell helper), presses start again; in Mirror the screen-capture consent is accepted as the user
 * would. The cast server then listens on the configured HTTP port (HTTPS on the next one) until the
 * process is interrupted; a refused code ends the run with no cast server.
 */
package com.beltano.carcast

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.beltano.carcast.privileged.ShellBridge
import com.beltano.carcast.service.CastState
import com.beltano.carcast.settings.ConnectionMode
import com.beltano.carcast.settings.FeatureSettings
import com.beltano.carcast.setup.PairingService
import com.beltano.carcast.setup.SetupActivity
import com.beltano.carcast.stubs.StandInApps
import com.beltano.carcast.stubs.StandInEncoder
import com.beltano.carcast.stubs.StandInOs
import com.beltano.carcast.stubs.StandInParcelFileDescriptor
import com.beltano.carcast.stubs.StandInProjection
import com.beltano.carcast.stubs.StandInVpnBuilder
import com.beltano.carcast.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInEncoder::class, StandInParcelFileDescriptor::class, StandInOs::class, StandInVpnBuilder::class])
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val host = Host()
        System.getProperty("carcast.port")?.toIntOrNull()?.let(host::setPort)
        host.skipOnboarding()
        val app = host.app
        StandInApps.install(app, System.getProperty("carcast.apps").orEmpty())
        val mode = ConnectionMode.of(System.getProperty("carcast.mode"))
        FeatureSettings.saveMode(app, mode)
        if (mode == ConnectionMode.Builtin) Host.adbd
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: Intent(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        activity.findViewById<View>(R.id.toggle).performClick()
        if (mode == ConnectionMode.Builtin) {
            var setup: Intent? = null
            host.pump { shadowOf(activity).nextStartedActivity?.also { setup = it } != null }
            if (!pair(host, setup)) return println("CarCast: not paired")
            activity.findViewById<View>(R.id.toggle).performClick()
        }
        if (mode == ConnectionMode.Mirror) {
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, StandInProjection.consent())
        }
        host.pump { CastState.status.value.let { it.running || it.error != null } }
        val status = CastState.status.value
        println(if (status.running) "CarCast: http://127.0.0.1:${status.httpPort}/ https://127.0.0.1:${status.tlsPort}/ PIN ${status.pin} mode ${mode.key}" else "CarCast: ${status.error}")
        while (!Thread.currentThread().isInterrupted) host.pump(Long.MAX_VALUE / 4) { false }
    }

    /** Types the run's code on the setup screen and prints its state lines until pairing ends; true once paired. */
    private fun pair(host: Host, intent: Intent?): Boolean {
        val setup = Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()
        setup.findViewById<EditText>(R.id.pairing_code).setText(System.getProperty("carcast.code"))
        setup.findViewById<View>(R.id.pairing_submit).performClick()
        val failed = PairingService.State.Ready(host.app.getString(R.string.pairing_failed))
        var shown = ""
        host.pump(Host.PAIR_MS) {
            val line = listOf(R.id.pairing_state, R.id.setup_status).joinToString(" · ") { setup.findViewById<TextView>(it).text }
            if (line != shown) println("Setup: $line").also { shown = line }
            PairingService.state.value.let { it == failed || it is PairingService.State.Done }
        }
        return ShellBridge.isPaired(host.app)
    }
}
