package com.beltano.carcast

import com.beltano.carcast.automation.AutomationPolicy
import com.beltano.carcast.automation.AutomationPolicy.Decision
import com.beltano.carcast.net.PinGate
import com.beltano.carcast.privileged.VolumeCombo
import com.beltano.carcast.service.DiagnosticsStore
import com.beltano.carcast.service.UsageStore
import com.beltano.carcast.service.ViewerTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pinGateLocksAfterFiveFailuresAndAcceptsRememberedPins() {
        var now = 0L
        val gate = PinGate("123456", isRemembered = { it == "token" }, now = { now })
        assertTrue(gate.check("token"))
        repeat(PinGate.MAX_FAILURES) { assertFalse(gate.check(null)) }
        assertFalse(gate.check("123456"))
        now += PinGate.LOCK_MS
        assertTrue(gate.check("123456"))
    }

    @Test
    fun volumeComboFiresOnceForAJointPressWithinTheWindow() {
        var now = 1000L
        val combo = VolumeCombo { now }
        assertFalse(combo.onLine("EV_KEY KEY_VOLUMEUP DOWN"))
        now = 1400
        assertFalse(combo.onLine("EV_KEY KEY_VOLUMEDOWN DOWN"))
        assertFalse(combo.onLine("EV_KEY KEY_VOLUMEUP UP"))
        assertFalse(combo.onLine("EV_KEY KEY_VOLUMEDOWN UP"))
        assertFalse(combo.onLine("EV_KEY KEY_VOLUMEUP DOWN"))
        now = 1650
        assertTrue(combo.onLine("EV_KEY KEY_VOLUMEDOWN DOWN"))
        assertFalse(combo.onLine("EV_KEY KEY_VOLUMEDOWN UP"))
        assertFalse(combo.onLine("EV_KEY KEY_VOLUMEDOWN DOWN"))
    }

    @Test
    fun automationPolicyDecidesOnlyOnChangesOfTheCountedSignal() {
        val power = AutomationPolicy(usePower = true, useBluetooth = false)
        assertEquals(Decision.Start, power.onPower(true))
        assertEquals(Decision.None, power.onPower(true))
        assertEquals(Decision.None, power.onBluetooth(false))
        assertEquals(Decision.ScheduleStop, power.onPower(false))
        val bluetooth = AutomationPolicy(usePower = false, useBluetooth = true)
        assertEquals(Decision.None, bluetooth.onPower(true))
        assertEquals(Decision.Start, bluetooth.onBluetooth(true))
    }

    @Test
    fun storesKeepTokensUsageAndTheNewestDiagnostics() {
        val tokens = ViewerTokens(app)
        val token = tokens.issue()
        assertTrue(tokens.isValid(token))
        tokens.clear()
        assertFalse(tokens.isValid(token))

        val usage = UsageStore(app)
        usage.add(100)
        usage.add(-5)
        assertEquals(100L, UsageStore(app).total())

        val diagnostics = DiagnosticsStore(app)
        assertNull(diagnostics.latest())
        diagnostics.save("{\"n\":1}")
        assertEquals("{\"n\":1}", diagnostics.latest())
    }
}
