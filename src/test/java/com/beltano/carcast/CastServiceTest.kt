package com.beltano.carcast

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.preference.PreferenceManager
import com.beltano.carcast.service.CastService
import com.beltano.carcast.service.CastState
import com.beltano.carcast.stubs.StandInEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInEncoder::class])
@LooperMode(LooperMode.Mode.PAUSED)
class CastServiceTest {
    @Test
    fun standbyCastsWhileThePowerIsOnAndStopsAfterTheDelay() {
        val host = Host()
        val app = host.app
        host.setPort(ServerSocket(0).use { it.localPort })
        host.deliverShell()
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
}
