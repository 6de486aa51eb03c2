/*
 * Guides the one-time pairing for Builtin mode: buttons open the phone's about, developer and
 * notification settings, and the pairing code (with an optional port) goes to PairingService,
 * which also starts discovering the pairing port when this screen opens. The state lines follow
 * PairingService.state and the shell connection.
 */
package com.beltano.carcast.setup

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.beltano.carcast.R
import com.beltano.carcast.privileged.ShellBridge
import com.beltano.carcast.ui.useDarkSystemBars
import kotlinx.coroutines.launch

/**
 * Two sources feed the screen: pairing_state follows PairingService.state, and setup_status
 * follows ShellBridge. setup_status is redrawn both on each state change and in onResume.
 */
class SetupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        useDarkSystemBars()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.setup_root)) { v, i ->
            val bars = i.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = bars.top, bottom = bars.bottom)
            i
        }
        findViewById<Button>(R.id.open_about).setOnClickListener { open(Settings.ACTION_DEVICE_INFO_SETTINGS) }
        findViewById<Button>(R.id.open_debugging).setOnClickListener {
            open(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
        }
        findViewById<Button>(R.id.open_notifications).setOnClickListener {
            open(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        }
        // The trimmed code must have exactly CODE_LENGTH characters, otherwise only the toast
        // shows and nothing is sent. The port is null when its field is empty or not a number, and
        // it is passed on as null.
        findViewById<Button>(R.id.pairing_submit).setOnClickListener {
            val code = findViewById<EditText>(R.id.pairing_code).text.toString().trim()
            if (code.length != CODE_LENGTH) {
                Toast.makeText(this, R.string.pairing_code_short, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val port = findViewById<EditText>(R.id.pairing_port).text.toString().trim().toIntOrNull()
            PairingService.submit(this, code, port)
        }
        lifecycleScope.launch {
            // Collection stops when the screen leaves STARTED and begins anew each time it
            // returns. So the text is set again after coming back from another screen.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                PairingService.state.collect { state ->
                    findViewById<TextView>(R.id.pairing_state).text = when (state) {
                        PairingService.State.Idle -> getString(R.string.pairing_state_idle)
                        PairingService.State.Searching -> getString(R.string.pairing_state_searching)
                        is PairingService.State.Ready -> state.error ?: getString(R.string.pairing_ready)
                        PairingService.State.Working -> getString(R.string.pairing_working)
                        is PairingService.State.Done -> state.message
                        is PairingService.State.Failed -> state.message
                    }
                    // The shell line is refreshed on every pairing state change. Pairing can
                    // change what ShellBridge reports while the screen stays in front, without
                    // onResume running.
                    renderShell()
                }
            }
        }
        // Discovery starts only on a first creation and only while unpaired, so a configuration
        // change does not start it twice.
        if (savedInstanceState == null && !ShellBridge.isPaired(this)) PairingService.start(this)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the shell line on return from the system settings screens the buttons open.
        renderShell()
    }

    /**
     * Order matters. A live service shows as ready even though the phone is also paired; only
     * without a service does the paired check choose between paired and not paired.
     */
    private fun renderShell() {
        findViewById<TextView>(R.id.setup_status).setText(when {
            ShellBridge.service.value != null -> R.string.shell_ready
            ShellBridge.isPaired(this) -> R.string.shell_paired
            else -> R.string.shell_not_paired
        })
    }

    /**
     * runCatching swallows any exception from startActivity, such as no activity handling the
     * action. In that case the tap does nothing.
     */
    private fun open(action: String) {
        runCatching {
            startActivity(Intent(action).putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
        }
    }

    private companion object {
        /**
         * The length the submit button requires of the trimmed pairing code.
         */
        const val CODE_LENGTH = 6
    }
}
