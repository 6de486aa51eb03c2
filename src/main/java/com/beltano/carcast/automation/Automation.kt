/*
 * Turns power, Bluetooth and Wi-Fi system events into start and stop callbacks for a car session.
 * Power and Bluetooth connection broadcasts reach the receiver, are turned into a Decision by
 * AutomationPolicy, and are acted on by apply. Start cancels any pending stop and calls onStart,
 * while ScheduleStop posts onStop on the main looper after the configured delay. Wi-Fi
 * availability skips the policy and calls onWifiAvailable directly. Settings are read once, when
 * the object is built; register must run before any event is handled, and unregister cancels the
 * pending stop and removes both registrations.
 */
package com.beltano.carcast.automation

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.beltano.carcast.settings.FeatureSettings

class Automation(
    private val context: Context,
    private val settings: FeatureSettings,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
    private val onWifiAvailable: () -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Power and Bluetooth never count at the same time. With startOnPower true and no device set,
     * only power counts. Once a device address is set, only that device's connection counts, and
     * power events still update the policy but cannot change the result.
     */
    private val policy = AutomationPolicy(
        usePower = settings.startOnPower && settings.bluetoothDevice.isEmpty(),
        useBluetooth = settings.bluetoothDevice.isNotEmpty(),
    )
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the stop that was posted
     * earlier.
     */
    private val stopTask = Runnable { onStop() }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            apply(
                when (intent.action) {
                    Intent.ACTION_POWER_CONNECTED -> policy.onPower(true)
                    Intent.ACTION_POWER_DISCONNECTED -> policy.onPower(false)
                    BluetoothDevice.ACTION_ACL_CONNECTED -> bluetooth(intent, true)
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> bluetooth(intent, false)
                    else -> AutomationPolicy.Decision.None
                })
        }
    }

    private val wifiCallback = object : ConnectivityManager.NetworkCallback() {
        // Skips AutomationPolicy, so any available Wi-Fi network fires the callback whatever the
        // power or Bluetooth state.
        override fun onAvailable(network: Network) = onWifiAvailable()
    }

    fun register() {
        val wifiRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        context.getSystemService(ConnectivityManager::class.java)
            .registerNetworkCallback(wifiRequest, wifiCallback)

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            // The permission is checked only at registration. If it is granted later, connection
            // broadcasts are not received until register runs again.
            if (hasBluetoothPermission()) {
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            }
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)

        // A null receiver reads the sticky battery intent without registering for it, so this
        // yields the current plug state. EXTRA_PLUGGED is 0 while running on battery.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        // The returned Decision is not applied. This only primes the policy, so a later unplug
        // produces ScheduleStop but this call does not invoke onStart.
        if (plugged != 0) policy.onPower(true)
    }

    fun unregister() {
        // Removing the pending stop keeps onStop from firing after teardown.
        handler.removeCallbacks(stopTask)
        // runCatching absorbs the exception thrown when the receiver or callback was never
        // registered or was already removed.
        runCatching { context.unregisterReceiver(receiver) }
        runCatching {
            context.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(wifiCallback)
        }
    }

    private fun bluetooth(intent: Intent, connected: Boolean): AutomationPolicy.Decision {
        val device = IntentCompat.getParcelableExtra(
            intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        // Events from any other device return None. A null device yields a null address, which
        // never equals the stored string, so it also returns None.
        if (device?.address != settings.bluetoothDevice) return AutomationPolicy.Decision.None
        return policy.onBluetooth(connected)
    }

    private fun apply(decision: AutomationPolicy.Decision) {
        when (decision) {
            AutomationPolicy.Decision.Start -> {
                // Cancelling the pending stop means a reconnect within the delay keeps the session
                // running without calling onStop.
                handler.removeCallbacks(stopTask)
                Log.i(TAG, "차량 감지: 시작")
                onStart()
            }
            AutomationPolicy.Decision.ScheduleStop -> {
                Log.i(TAG, "차량 신호 끊김: ${settings.stopDelaySeconds}초 뒤 종료")
                // For example, stopDelaySeconds 30 posts the stop 30_000 ms later.
                handler.postDelayed(stopTask, settings.stopDelaySeconds * 1000L)
            }
            AutomationPolicy.Decision.None -> Unit
        }
    }

    /**
     * Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so Bluetooth actions are
     * always registered there.
     */
    private fun hasBluetoothPermission() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    private companion object {
        const val TAG = "CarCast"
    }
}
