/*
 * Runs a step-by-step setup guide that covers choosing a connection mode, the built-in permission
 * setup, the hotspot, car Wi-Fi, a car Bluetooth device and a final browser step. The list of
 * steps is rebuilt from the saved mode on every access, and `index` points into that filtered
 * list. `render` redraws the whole screen from `steps[index]` on create, on resume, after each
 * move and after a Bluetooth device is picked. Finishing or skipping sets a done flag in private
 * preferences, which `isDone` reads; finishing with start also opens `MainActivity`.
 */
package com.beltano.carcast.onboarding

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.beltano.carcast.R
import com.beltano.carcast.privileged.ShellBridge
import com.beltano.carcast.service.CastService
import com.beltano.carcast.settings.ConnectionMode
import com.beltano.carcast.settings.FeatureSettings
import com.beltano.carcast.setup.SetupActivity
import com.beltano.carcast.ui.MainActivity
import com.beltano.carcast.ui.useDarkSystemBars

class OnboardingActivity : AppCompatActivity() {
    private lateinit var progress: TextView
    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var status: TextView
    private lateinit var modes: View
    private lateinit var image: ImageView
    private lateinit var action: Button
    private lateinit var secondAction: Button
    private lateinit var previous: Button
    private lateinit var next: Button
    /**
     * Position in the filtered `steps` list, not in `Step.entries`. The mode cards only show on
     * `Mode`, which is first and never filtered out, so switching modes there changes the list
     * without moving the current step.
     */
    private var index = 0
    // Mirror mode needs neither the built-in permission step nor the car Bluetooth step.
    private val steps get() = Step.entries.filterNot {
        mode == ConnectionMode.Mirror && (it == Step.Permission || it == Step.CarBluetooth)
    }
    /**
     * Read fresh from settings on every access, so `steps` and `renderChoices` see a `saveMode`
     * call at once.
     */
    private val mode get() = FeatureSettings.load(this).connectionMode

    /**
     * Registered as a property initializer so it exists before the activity starts. A grant
     * re-enters `chooseBluetooth`, which now passes the permission check; a denial does nothing.
     */
    private val bluetoothPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { if (it) chooseBluetooth() }

    override fun onCreate(savedInstanceState: Bundle?) {
        useDarkSystemBars()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        // Pads the root by the system bar insets and returns the insets unconsumed, so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.onboarding_root)) { v, i ->
            val bars = i.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = bars.top, bottom = bars.bottom)
            i
        }
        progress = findViewById(R.id.onboarding_progress)
        title = findViewById(R.id.onboarding_step_title)
        body = findViewById(R.id.onboarding_body)
        status = findViewById(R.id.onboarding_status)
        modes = findViewById(R.id.onboarding_modes)
        image = findViewById(R.id.onboarding_image)
        action = findViewById(R.id.onboarding_action)
        secondAction = findViewById(R.id.onboarding_second_action)
        previous = findViewById(R.id.onboarding_previous)
        next = findViewById(R.id.onboarding_next)
        // Each mode card saves its mode and refreshes only the selection highlight.
        mapOf(
            R.id.mode_builtin to ConnectionMode.Builtin,
            R.id.mode_mirror to ConnectionMode.Mirror,
        ).forEach { (id, value) -> findViewById<View>(id).setOnClickListener {
            FeatureSettings.saveMode(this, value)
            renderChoices()
        } }
        renderChoices()
        previous.setOnClickListener { move(-1) }
        // On the last step this button reads Start and ends the guide with start = true; on any
        // other step it advances.
        next.setOnClickListener { if (index == steps.lastIndex) finishGuide(start = true) else move(1) }
        findViewById<Button>(R.id.onboarding_skip).setOnClickListener { finishGuide(start = false) }
        // Back steps backwards; on the first step it acts like Skip.
        onBackPressedDispatcher.addCallback(this) { if (index > 0) move(-1) else finishGuide(start = false) }
        render()
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun renderChoices() {
        val current = mode
        findViewById<View>(R.id.mode_builtin).isSelected = current == ConnectionMode.Builtin
        findViewById<View>(R.id.mode_mirror).isSelected = current == ConnectionMode.Mirror
    }

    private fun move(delta: Int) {
        // Clamped to the list bounds, so -1 on step 0 stays at 0, and +1 on the last step stays
        // there.
        index = (index + delta).coerceIn(0, steps.lastIndex)
        render()
    }

    private fun render() {
        val step = steps[index]
        // Shown 1-based: index 2 of six steps displays 3 and 6.
        progress.text = getString(R.string.onboarding_progress, index + 1, steps.size)
        modes.isVisible = step == Step.Mode
        previous.isInvisible = index == 0
        next.setText(if (index == steps.lastIndex) R.string.onboarding_start else R.string.onboarding_next)
        image.setImageResource(when (step) {
            Step.Mode -> R.drawable.ill_mode
            Step.Permission -> R.drawable.ill_permission
            Step.Hotspot -> R.drawable.ill_hotspot
            Step.CarWifi -> R.drawable.ill_car
            Step.CarBluetooth -> R.drawable.ill_bluetooth
            Step.Start -> R.drawable.ill_browser
        })
        // The status line and both buttons are reset on every render so nothing from the previous
        // step lingers; each branch below re-enables only what it needs.
        status.isVisible = false
        bindAction(action, null)
        bindAction(secondAction, null)
        when (step) {
            Step.Mode -> write(R.string.onboarding_mode_title, R.string.onboarding_mode_body)
            Step.Permission -> {
                write(R.string.onboarding_builtin_title, R.string.onboarding_builtin_body)
                bindAction(action, R.string.onboarding_builtin_action) {
                    startActivity(Intent(this, SetupActivity::class.java))
                }
                // Re-checked on each render, so returning from `SetupActivity` through `onResume`
                // updates the pairing status.
                showStatus(if (ShellBridge.isPaired(this)) R.string.shell_paired
                else R.string.shell_not_paired)
            }
            Step.Hotspot -> {
                write(R.string.onboarding_hotspot_title, R.string.onboarding_hotspot_body)
                bindAction(action, R.string.onboarding_open_hotspot) { openHotspot() }
            }
            Step.CarWifi -> write(R.string.onboarding_car_title, R.string.onboarding_car_body)
            Step.CarBluetooth -> {
                write(R.string.onboarding_bluetooth_title, R.string.onboarding_bluetooth_body)
                bindAction(action, R.string.onboarding_bluetooth_choose) { chooseBluetooth() }
                // The status line appears only when a device address has been saved.
                selectedBluetoothName()?.let { name ->
                    status.text = getString(R.string.onboarding_bluetooth_selected, name)
                    status.isVisible = true
                }
            }
            Step.Start -> write(R.string.onboarding_browser_title, R.string.onboarding_browser_body)
        }
    }

    private fun selectedBluetoothName(): String? {
        // An empty saved value means no device is chosen.
        val address = FeatureSettings.load(this).bluetoothDevice.takeIf { it.isNotEmpty() }
            ?: return null
        // Without the permission the device names can't be read, so show the address.
        if (bluetoothNeedsPermission()) return address
        // Falls back to the address when the device is no longer bonded or reports no name.
        return bondedDevices().find { it.address == address }?.name ?: address
    }

    private fun chooseBluetooth() {
        // From Android 12 the connect permission must be granted first; the launcher callback
        // calls back into this method.
        if (bluetoothNeedsPermission()) {
            bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
            return
        }
        // Only bonded devices are offered; if there are none, a toast replaces the dialog.
        val devices = bondedDevices()
        if (devices.isEmpty()) {
            Toast.makeText(this, R.string.onboarding_bluetooth_empty, Toast.LENGTH_LONG).show()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.onboarding_bluetooth_choose)
            .setItems(devices.map { it.name ?: it.address }.toTypedArray()) { _, which ->
                val address = devices[which].address
                FeatureSettings.saveBluetooth(this, address)
                // When standby is on, the service is resynced so the newly picked device takes
                // effect.
                if (FeatureSettings.load(this).standby) CastService.syncStandby(this)
                render()
            }
            .show()
    }

    /**
     * A missing manager or adapter, as on hardware without Bluetooth, yields an empty list.
     */
    private fun bondedDevices(): List<BluetoothDevice> =
        getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices?.toList().orEmpty()

    /**
     * Below API 31 there is no runtime connect permission, so this returns false.
     */
    private fun bluetoothNeedsPermission() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
        PackageManager.PERMISSION_GRANTED

    private fun write(titleText: Int, bodyText: Int) {
        title.setText(titleText)
        body.setText(bodyText)
    }

    private fun showStatus(text: Int) {
        status.setText(text)
        status.isVisible = true
    }

    // A null text hides the button; otherwise it is shown with the given label and click action.
    private fun bindAction(button: Button, text: Int?, onClick: (() -> Unit)? = null) {
        button.isVisible = text != null
        if (text != null) {
            button.setText(text)
            // The listener is replaced on each bind; a null `onClick` makes the click do nothing.
            button.setOnClickListener { onClick?.invoke() }
        }
    }

    private fun openHotspot() {
        // Targets the tethering screen by explicit component, which a given Settings build may not
        // have.
        val tethering = Intent(Intent.ACTION_MAIN)
            .setClassName(SETTINGS_PACKAGE, "$SETTINGS_PACKAGE.TetherSettings")
        // Fall back to the general wireless settings when the tethering screen can't be opened.
        if (!openSettings(tethering)) openSettings(Intent(Settings.ACTION_WIRELESS_SETTINGS))
    }

    /**
     * Returns false when no activity matches or launching is refused, letting the caller try
     * another intent.
     */
    private fun openSettings(intent: Intent): Boolean =
        try { startActivity(intent); true } catch (_: ActivityNotFoundException) { false } catch (_: SecurityException) { false }

    /**
     * Skipping and finishing both mark the guide done. CLEAR_TOP with SINGLE_TOP reuses an
     * existing `MainActivity` rather than stacking a new one, and the start extra is delivered to
     * it.
     */
    private fun finishGuide(start: Boolean) {
        markDone(this)
        if (start) startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("start", true))
        finish()
    }

    /**
     * Declaration order sets the step order and the progress numbering.
     */
    private enum class Step { Mode, Permission, Hotspot, CarWifi, CarBluetooth, Start }

    companion object {
        private const val PREFS = "onboarding"
        private const val KEY_DONE = "done"
        private const val SETTINGS_PACKAGE = "com.android.settings"
        /**
         * False until `markDone` has run once.
         */
        fun isDone(context: Context) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)

        private fun markDone(context: Context) {
            // With commit = false the write goes through apply, which returns before the value
            // reaches disk.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit(commit = false) {
                putBoolean(KEY_DONE, true)
            }
        }
    }
}
