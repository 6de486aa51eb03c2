package com.beltano.carcast

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.beltano.carcast.service.CastService
import com.beltano.carcast.service.CastState
import com.beltano.carcast.service.LocalVpnService
import com.beltano.carcast.stubs.StandInEncoder
import com.beltano.carcast.stubs.StandInVpnBuilder
import com.beltano.carcast.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInEncoder::class, StandInVpnBuilder::class])
@LooperMode(LooperMode.Mode.PAUSED)
class CastServiceTest {
    @Test
    fun standbyCastsWhileThePowerIsOnAndStopsAfterTheDelay() {
        val host = Host()
        val app = host.app
        host.setPort(ServerSocket(0).use { it.localPort })
        host.pair()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putBoolean("standby", true).putBoolean("start_on_power", true).putString("stop_delay_seconds", "5").commit()
        CastService.syncStandby(app)
        host.pump { host.service(CastService::class.java) != null }
        val service = shadowOf(host.service(CastService::class.java))
        assertEquals(app.getString(R.string.notification_standby),
            shadowOf(service.lastForegroundNotification).contentText)

        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertTrue(host.pump { CastState.status.value.running })
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        host.pump(200) { false }
        assertTrue(CastState.status.value.running)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(host.pump { !CastState.status.value.running })
        assertFalse(service.isStoppedBySelf)

        prefs.edit().putBoolean("standby", false).commit()
        CastService.syncStandby(app)
        assertTrue(host.pump { service.isStoppedBySelf })
    }

    @Test
    fun virtualAddressOpensTheTunnelWhileCastingAndStopClosesIt() {
        val host = Host()
        val port = ServerSocket(0).use { it.localPort }
        host.setPort(port)
        host.skipOnboarding()
        host.pair()
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("virtual_address", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.toggle).performClick()
        assertTrue(host.pump { host.service(LocalVpnService::class.java) != null })
        assertTrue(ShadowLog.getLogsForTag("CarCast").any { it.msg == "가상 주소 ${LocalVpnService.ADDRESS} 연결: true" })
        assertEquals("https://${LocalVpnService.ADDRESS}:${port + 1}", main.findViewById<TextView>(R.id.address).text)
        main.findViewById<View>(R.id.toggle).performClick()
        assertTrue(host.pump { shadowOf(host.service(LocalVpnService::class.java)).isStoppedBySelf })
    }
}
