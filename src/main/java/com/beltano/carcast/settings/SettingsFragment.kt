/*
 * Builds the settings screen from the preferences XML and attaches behaviour to single keys: it
 * validates the port, opens the setup and guide screens, clears viewer tokens, shares diagnostics
 * and fills the app and Bluetooth pickers. onCreatePreferences wires the listeners and fills the
 * lists, and onResume refreshes the shell summary from the connection mode and the pairing state.
 * Between onStart and onStop a SharedPreferences listener asks CastService to resync standby when
 * automation keys change. The Bluetooth picker is filled again once the permission request
 * returns.
 */
package com.beltano.carcast.settings

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.beltano.carcast.R
import com.beltano.carcast.engine.AppCatalog
import com.beltano.carcast.onboarding.OnboardingActivity
import com.beltano.carcast.privileged.ShellBridge
import com.beltano.carcast.service.CastService
import com.beltano.carcast.service.CastState
import com.beltano.carcast.service.DiagnosticsStore
import com.beltano.carcast.service.ViewerTokens
import com.beltano.carcast.setup.SetupActivity
import org.json.JSONArray

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * The callback ignores the grant result and refills the list in any case; fillBluetoothDevices
     * checks the permission again, so a denial leaves only the "none" entry.
     */
    private val bluetoothPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            fillBluetoothDevices()
        }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        findPreference<EditTextPreference>("port")?.apply {
            setOnBindEditTextListener { it.inputType = InputType.TYPE_CLASS_NUMBER }
            setOnPreferenceChangeListener { _, value ->
                val port = (value as String).toIntOrNull()
                val valid = CastSettings.isValidPort(port)
                if (!valid) {
                    Toast.makeText(
                        requireContext(), R.string.pref_port_invalid, Toast.LENGTH_SHORT,
                    ).show()
                }
                valid
            }
        }

        // Setup opens only in built-in mode; mirror mode needs no pairing flow.
        findPreference<Preference>("shell")?.setOnPreferenceClickListener {
            when (FeatureSettings.load(requireContext()).connectionMode) {
                ConnectionMode.Builtin -> startActivity(Intent(requireContext(), SetupActivity::class.java))
                // In mirror mode nothing opens, but the click still counts as handled.
                ConnectionMode.Mirror -> Unit
            }
            true
        }

        findPreference<ListPreference>("connection_mode")
            ?.setOnPreferenceChangeListener { _, _ ->
                val running = CastState.status.value.running
                if (running) {
                    // The mode cannot be changed while casting is running.
                    Toast.makeText(requireContext(), R.string.mode_locked, Toast.LENGTH_SHORT).show()
                }
                // The change listener runs before the new value is stored, so the summary update
                // is posted to run later and read the new mode.
                if (!running) view?.post(::updateShellSummary)
                // Returning false rejects the change, so the old mode stays selected.
                !running
            }

        findPreference<Preference>("guide")?.setOnPreferenceClickListener {
            startActivity(Intent(requireContext(), OnboardingActivity::class.java))
            true
        }

        findPreference<Preference>("forget_viewers")?.setOnPreferenceClickListener {
            ViewerTokens(requireContext()).clear()
            Toast.makeText(
                requireContext(), R.string.pref_forget_viewers_done, Toast.LENGTH_SHORT,
            ).show()
            true
        }

        findPreference<Preference>("share_diagnostics")?.setOnPreferenceClickListener {
            shareDiagnostics()
            true
        }

        fillApps()
        findPreference<ListPreference>("bluetooth_device")
            ?.setOnPreferenceClickListener {
                // Returning false lets the list dialog open as usual while the permission request
                // runs; its callback then refills the entries.
                if (needsBluetoothPermission()) {
                    bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
                }
                false
            }
        fillBluetoothDevices()
    }

    override fun onStart() {
        super.onStart()
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(
            preferenceListener,
        )
    }

    /**
     * The listener is removed before super.onStop, so no change is handled once the fragment has
     * stopped.
     */
    override fun onStop() {
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(
            preferenceListener,
        )
        super.onStop()
    }

    /**
     * Running this on every resume picks up pairing that finished in SetupActivity while this
     * screen was hidden.
     */
    override fun onResume() {
        super.onResume()
        // Refresh the shell summary.
        updateShellSummary()
    }

    private fun updateShellSummary() {
        val ctx = requireContext()
        findPreference<Preference>("shell")?.setSummary(
            when (FeatureSettings.load(ctx).connectionMode) {
                ConnectionMode.Builtin -> when {
                    // A live service connection comes before the stored pairing state, so a paired
                    // but unconnected shell shows the "paired" text.
                    ShellBridge.service.value != null -> R.string.shell_ready
                    ShellBridge.isPaired(ctx) -> R.string.shell_paired
                    else -> R.string.shell_not_paired
                }
                ConnectionMode.Mirror -> R.string.shell_mirror
            },
        )
    }

    private fun shareDiagnostics() {
        val store = DiagnosticsStore(requireContext())
        val text = store.latest()
        // A null result means nothing has been recorded, so the share chooser is not opened.
        if (text == null) {
            Toast.makeText(requireContext(), R.string.pref_share_diagnostics_empty, Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }.let {
                Intent.createChooser(it, getString(R.string.pref_share_diagnostics))
            },
        )
    }

    /**
     * Each catalog object supplies "n" as the label and "p" as the stored value; the leading
     * "none" entry pairs with an empty value, so two apps give three labels and three values in
     * matching order, and both pickers share these lists.
     */
    private fun fillApps() {
        val catalog = AppCatalog(requireContext())
        val apps = JSONArray(catalog.toJson())
        val entries = listOf(getString(R.string.pref_none)) +
            (0 until apps.length()).map { apps.getJSONObject(it).getString("n") }
        val values = listOf("") + (0 until apps.length()).map { apps.getJSONObject(it).getString("p") }
        listOf("auto_launch_package", "navigation_package").forEach { key ->
            findPreference<ListPreference>(key)?.apply {
                this.entries = entries.toTypedArray()
                entryValues = values.toTypedArray()
            }
        }
    }

    /** Fill the device picker with the real bonded Bluetooth devices when permitted. */
    private fun fillBluetoothDevices() {
        // On Android 12 and later without BLUETOOTH_CONNECT, the bonded devices are not read and
        // the picker offers only "none".
        val bonded = if (needsBluetoothPermission()) {
            emptyList()
        } else {
            val manager = requireContext().getSystemService(BluetoothManager::class.java)
            manager?.adapter?.bondedDevices?.toList().orEmpty()
        }
        findPreference<ListPreference>("bluetooth_device")?.apply {
            // A device without a name is listed by its address, while the stored value is always
            // the address.
            entries = (listOf(getString(R.string.pref_none)) + bonded.map { it.name ?: it.address })
                .toTypedArray()
            entryValues = (listOf("") + bonded.map { it.address }).toTypedArray()
        }
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older versions never
     * need it.
     */
    private fun needsBluetoothPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.BLUETOOTH_CONNECT,
            ) != PackageManager.PERMISSION_GRANTED

    // Keys whose change makes the service resync its standby state.
    private val automationKeys = setOf(
        "standby",
        "start_on_power",
        "bluetooth_device",
        "stop_delay_seconds",
        "connection_mode",
    )

    /**
     * A change to "standby" always triggers a resync, and the other automation keys do so only
     * while standby is on; for example, changing stop_delay_seconds with standby off does nothing.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key in automationKeys && (key == "standby" ||
                prefs.getBoolean("standby", false))
        ) {
            CastService.syncStandby(requireContext())
        }
    }
}
