/*
 * Feature and automation settings read from the default preferences under the keys of
 * preferences.xml. saveMode and saveBluetooth write the two values the onboarding guide picks.
 */
package com.beltano.carcast.settings

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager

/**
 * One snapshot of the feature preferences. Each load reads them fresh, so a value changed in
 * settings appears only in instances loaded afterwards.
 */
data class FeatureSettings(
    val connectionMode: ConnectionMode,
    val startOnPower: Boolean,
    val bluetoothDevice: String,
    val stopDelaySeconds: Int,
    val displayDensity: Int,
    val keepScreenAwake: Boolean,
    val autoLaunchPackage: String,
    val navigationPackage: String,
    val virtualAddress: Boolean,
    val autoMusic: Boolean,
    val wifiAudio: Boolean,
    val standby: Boolean,
) {
    companion object {
        /**
         * Missing string preferences become empty strings. Numeric list values that are missing or
         * not integers fall back to their defaults: a stored "abc" under stop_delay_seconds gives
         * 30. Boolean defaults differ per key: keep_screen_awake and wifi_audio default to true,
         * the rest to false.
         */
        fun load(context: Context): FeatureSettings {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // connectionMode goes through ConnectionMode.of, so an unknown stored key still yields
            // a usable mode.
            return FeatureSettings(
                connectionMode = ConnectionMode.of(prefs.getString("connection_mode", null)),
                startOnPower = prefs.getBoolean("start_on_power", false),
                bluetoothDevice = prefs.getString("bluetooth_device", null).orEmpty(),
                stopDelaySeconds = prefs.getString("stop_delay_seconds", null)?.toIntOrNull() ?: 30,
                displayDensity = prefs.getString("density", null)?.toIntOrNull() ?: 160,
                keepScreenAwake = prefs.getBoolean("keep_screen_awake", true),
                autoLaunchPackage = prefs.getString("auto_launch_package", null).orEmpty(),
                navigationPackage = prefs.getString("navigation_package", null).orEmpty(),
                virtualAddress = prefs.getBoolean("virtual_address", false),
                autoMusic = prefs.getBoolean("auto_music", false),
                wifiAudio = prefs.getBoolean("wifi_audio", true),
                standby = prefs.getBoolean("standby", false),
            )
        }

        /**
         * The key must match the one load reads. The androidx edit extension applies the change
         * rather than committing it, since commit defaults to false.
         */
        fun saveMode(context: Context, mode: ConnectionMode) =
            PreferenceManager.getDefaultSharedPreferences(context).edit { putString("connection_mode", mode.key) }

        /**
         * Stores the address exactly as given. load returns it unchanged as bluetoothDevice.
         */
        fun saveBluetooth(context: Context, address: String) =
            PreferenceManager.getDefaultSharedPreferences(context).edit { putString("bluetooth_device", address) }
    }
}
