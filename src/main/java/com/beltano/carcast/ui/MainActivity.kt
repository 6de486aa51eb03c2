/*
 * The main screen: shows whether casting runs, the address and PIN the car's browser needs, the
 * connection mode and the data sent so far, and starts or stops CastService. Mirror mode asks for
 * screen-capture consent first; Builtin mode connects the shell and opens SetupActivity while the
 * phone is not paired. The first run shows the onboarding guide, which can come back with the
 * "start" extra to begin casting at once.
 */
package com.beltano.carcast.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.text.format.Formatter
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.beltano.carcast.R
import com.beltano.carcast.net.LocalAddresses
import com.beltano.carcast.onboarding.OnboardingActivity
import com.beltano.carcast.privileged.ShellBridge
import com.beltano.carcast.service.CastService
import com.beltano.carcast.service.CastState
import com.beltano.carcast.service.CastStatus
import com.beltano.carcast.service.LocalVpnService
import com.beltano.carcast.service.UsageStore
import com.beltano.carcast.settings.ConnectionMode
import com.beltano.carcast.settings.FeatureSettings
import com.beltano.carcast.settings.SettingsActivity
import com.beltano.carcast.setup.SetupActivity
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Registered as a field initializer, before the activity starts, as the Activity Result API
     * requires. On consent, the result code and data go to CastService.start. A refusal or missing
     * data only shows a toast.
     */
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == RESULT_OK && data != null) {
            CastService.start(this, result.resultCode, data)
        } else {
            Toast.makeText(this, R.string.error_consent, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        useDarkSystemBars()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root)) { v, i ->
            val bars = i.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = bars.top, bottom = bars.bottom)
            i
        }
        // The running flag is read at tap time. A running cast is stopped; otherwise start runs,
        // with its per-mode checks.
        findViewById<Button>(R.id.toggle).setOnClickListener {
            if (CastState.status.value.running) CastService.stop(this) else start()
        }
        findViewById<TextView>(R.id.address).setOnClickListener { copyAddress() }
        findViewById<Button>(R.id.open_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.open_guide).setOnClickListener {
            startActivity(Intent(this, OnboardingActivity::class.java))
        }
        lifecycleScope.launch {
            // render runs on each status update while the screen is started. onResume renders too,
            // so values not carried by the status, such as the notification setting or stored
            // usage, are current.
            repeatOnLifecycle(Lifecycle.State.STARTED) { CastState.status.collect(::render) }
        }
        // Only a fresh creation checks onboarding or the start extra, so recreation does not start
        // casting again. On the first run the guide opens instead, and the start extra of this
        // intent is not handled.
        if (savedInstanceState == null) {
            if (!OnboardingActivity.isDone(this)) startActivity(Intent(this, OnboardingActivity::class.java))
            else handleStart(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles a start extra arriving while this activity already exists, for example from the
        // onboarding guide.
        handleStart(intent)
    }

    override fun onResume() {
        super.onResume()
        render(CastState.status.value)
    }

    private fun handleStart(intent: Intent?) {
        // Ignored while casting already runs, so a repeated intent does not start a second
        // session.
        if (intent?.getBooleanExtra("start", false) == true && !CastState.status.value.running) start()
    }

    private fun start() {
        // The mode is read fresh at each start, so a change made in settings applies to the next
        // start.
        when (FeatureSettings.load(this).connectionMode) {
            ConnectionMode.Mirror -> consent.launch(
                getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(),
            )
            // ShellBridge.connect suspends, hence the coroutine. Only NotPaired sends the user to
            // setup; any other result starts the service.
            ConnectionMode.Builtin -> lifecycleScope.launch {
                if (ShellBridge.connect(this@MainActivity) == ShellBridge.Result.NotPaired) {
                    Toast.makeText(this@MainActivity, R.string.error_not_paired, Toast.LENGTH_LONG).show()
                    startActivity(Intent(this@MainActivity, SetupActivity::class.java))
                } else {
                    CastService.start(this@MainActivity)
                }
            }
        }
    }

    /** The address the car opens: the virtual one with the VPN, else this phone's best Wi-Fi address. */
    private fun addresses(status: CastStatus): List<String> {
        // With the virtual address there is exactly one entry. Otherwise there may be none or
        // several: two Wi-Fi hosts give two https URLs that share status.tlsPort.
        val hosts = if (status.virtualAddress) listOf(LocalVpnService.ADDRESS) else LocalAddresses.forCar()
        return hosts.map { "https://$it:${status.tlsPort}" }
    }

    /**
     * Called from the status collector and from onResume. It recomputes every view from the status
     * and freshly loaded settings.
     */
    private fun render(status: CastStatus) {
        val mode = FeatureSettings.load(this).connectionMode
        val addresses = if (status.running) addresses(status) else emptyList()
        findViewById<TextView>(R.id.status_title).setText(when {
            // An error takes the title only once casting has stopped. While running, connected or
            // waiting wins.
            status.error != null && !status.running -> R.string.title_error
            status.running && status.viewers > 0 -> R.string.title_connected
            status.running -> R.string.title_waiting
            else -> R.string.title_idle
        })
        findViewById<TextView>(R.id.status).text = when {
            status.error != null && !status.running -> status.error
            // Checks viewers before running, so a stopped status with no error but with viewers
            // above zero still shows the watching text.
            status.viewers > 0 -> getString(R.string.status_watching, status.viewers)
            status.running && status.independent -> getString(R.string.status_independent)
            status.running -> getString(R.string.status_running)
            else -> getString(R.string.status_idle)
        }
        // The first address is shown large, and copyAddress copies the same one.
        findViewById<TextView>(R.id.address).text = when {
            !status.running -> getString(R.string.label_address)
            addresses.isEmpty() -> getString(R.string.label_no_address)
            else -> addresses.first()
        }
        findViewById<TextView>(R.id.other_addresses).apply {
            // The extra addresses line shows only with two or more addresses. Its text is still
            // formatted, possibly empty, while hidden.
            isVisible = addresses.size > 1
            text = getString(R.string.connect_others, addresses.drop(1).joinToString("\n"))
        }
        findViewById<TextView>(R.id.pin).apply {
            // Hidden when there is no PIN. orEmpty keeps the format argument non-null.
            isVisible = status.pin != null
            text = getString(R.string.label_pin, status.pin.orEmpty())
        }
        findViewById<TextView>(R.id.mode_chip).setText(
            if (mode == ConnectionMode.Builtin) R.string.chip_builtin else R.string.chip_mirror,
        )
        // The stored total plus the running session's bytes, so the figure grows during a cast
        // before the session is stored.
        val total = UsageStore(this).total() + status.sessionBytes
        findViewById<TextView>(R.id.usage).text = getString(R.string.usage, Formatter.formatShortFileSize(this, total))
        findViewById<TextView>(R.id.notification_warning).apply {
            // Rechecked on every render, including in onResume, so the warning disappears after
            // notifications are allowed in the system settings.
            isVisible = !NotificationManagerCompat.from(this@MainActivity).areNotificationsEnabled()
            setText(R.string.setup_notification_off)
        }
        findViewById<Button>(R.id.toggle).setText(if (status.running) R.string.action_stop else R.string.action_start)
    }

    private fun copyAddress() {
        val status = CastState.status.value
        // Returns without copying or a toast when casting is not running or no address is known.
        val address = addresses(status).firstOrNull()?.takeIf { status.running } ?: return
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText(getString(R.string.label_address), address))
        Toast.makeText(this, R.string.label_copied, Toast.LENGTH_SHORT).show()
    }
}
