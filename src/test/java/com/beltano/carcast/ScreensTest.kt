package com.beltano.carcast

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceManager
import com.beltano.carcast.onboarding.OnboardingActivity
import com.beltano.carcast.privileged.ShellBridge
import com.beltano.carcast.service.CastState
import com.beltano.carcast.settings.CastSettings
import com.beltano.carcast.settings.ConnectionMode
import com.beltano.carcast.settings.FeatureSettings
import com.beltano.carcast.settings.SettingsActivity
import com.beltano.carcast.settings.SettingsFragment
import com.beltano.carcast.setup.PairingService
import com.beltano.carcast.setup.SetupActivity
import com.beltano.carcast.stubs.StandInEncoder
import com.beltano.carcast.stubs.StandInProjection
import com.beltano.carcast.ui.MainActivity
import com.bravevik.kadb.Kadb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun started(activity: Activity, target: Class<*>): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == target.name }

    @Test
    fun firstRunGuideSavesTheModeAndComesBackToStart() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val guide = Robolectric.buildActivity(OnboardingActivity::class.java, started(main, OnboardingActivity::class.java)).setup().get()
        guide.findViewById<View>(R.id.mode_mirror).performClick()
        assertEquals(ConnectionMode.Mirror, FeatureSettings.load(app).connectionMode)
        repeat(6) { guide.findViewById<View>(R.id.onboarding_next).performClick() }
        assertTrue(started(guide, MainActivity::class.java)!!.getBooleanExtra("start", false))
        assertTrue(OnboardingActivity.isDone(app))
    }

    @Test
    @Config(shadows = [StandInEncoder::class])
    fun mirrorModeCastsOnlyWithCaptureConsent() {
        val host = Host()
        host.skipOnboarding()
        host.setPort(ServerSocket(0).use { it.localPort })
        FeatureSettings.saveMode(app, ConnectionMode.Mirror)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.toggle).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.error_consent), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        main.findViewById<View>(R.id.toggle).performClick()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, StandInProjection.consent())
        assertTrue(host.pump { CastState.status.value.running })
        assertFalse(CastState.status.value.independent)
        main.findViewById<View>(R.id.toggle).performClick()
        assertTrue(host.pump { !CastState.status.value.running })
        main.findViewById<View>(R.id.open_settings).performClick()
        assertTrue(started(main, SettingsActivity::class.java) != null)
    }

    @Test
    fun settingsRefuseAnInvalidPortAndTheNextCastReadsThem() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment
        val port = fragment.findPreference<EditTextPreference>("port")!!
        assertFalse(port.callChangeListener("80"))
        assertEquals(app.getString(R.string.pref_port_invalid), ShadowToast.getTextOfLatestToast())
        assertTrue(port.callChangeListener("9000"))
        port.text = "9000"
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putString("long_edge", "1920").putString("fps", "60").commit()
        assertEquals(CastSettings(9000, 1920, 60, 4), CastSettings.load(app))
        prefs.edit().putString("port", "65535").commit()
        assertEquals(CastSettings.DEFAULT_PORT, CastSettings.load(app).port)
    }

    @Test
    fun setupRefusesAShortOrWrongCodeThenPairsAndAdbRunsCommands() {
        val host = Host()
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        fun submit(code: String) {
            setup.findViewById<EditText>(R.id.pairing_code).setText(code)
            setup.findViewById<EditText>(R.id.pairing_port).setText("${Host.adbd.pairing}")
            setup.findViewById<View>(R.id.pairing_submit).performClick()
        }
        submit("123")
        assertEquals(app.getString(R.string.pairing_code_short), ShadowToast.getTextOfLatestToast())
        submit("111111")
        host.pump { PairingService.state.value == PairingService.State.Working }
        assertTrue(host.pump { PairingService.state.value is PairingService.State.Ready })
        assertEquals(app.getString(R.string.pairing_failed), setup.findViewById<TextView>(R.id.pairing_state).text)
        assertFalse(ShellBridge.isPaired(app))
        val prompt = { host.pump { true }; shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2).actions?.size }
        Robolectric.buildActivity(SetupActivity::class.java).setup()
        assertEquals(1, prompt())
        PairingService.submit(app, "--")
        assertEquals(1, prompt())
        submit(Host.CODE)
        assertTrue(host.pump(Host.PAIR_MS) { PairingService.state.value is PairingService.State.Done })
        assertEquals(app.getString(R.string.pairing_done), setup.findViewById<TextView>(R.id.pairing_state).text)
        val answer = Kadb.create("127.0.0.1", Host.adbd.connect, 2_000, 2_000).use { it.shell("echo paired; exit 3") }
        assertEquals("paired\n" to 3, answer.output to answer.exitCode)
    }
}
