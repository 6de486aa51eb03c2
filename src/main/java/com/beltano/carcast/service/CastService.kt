/*
 * The foreground service that owns the one CastEngine. ACTION_START casts: Mirror mode with the
 * screen-capture consent that MainActivity hands over, Builtin mode through the shell service
 * that ShellBridge connects. ACTION_STOP ends the session and, with standby on, the service stays
 * behind its standby notification, where Automation starts and stops sessions on power or
 * Bluetooth events. When the shell service dies mid-session the engine stops, the user is alerted
 * and ShellBridge reconnects; a session that loses it again and again gives up.
 */
package com.beltano.carcast.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.beltano.carcast.R
import com.beltano.carcast.automation.Automation
import com.beltano.carcast.engine.CastEngine
import com.beltano.carcast.privileged.ShellBridge
import com.beltano.carcast.settings.ConnectionMode
import com.beltano.carcast.settings.FeatureSettings
import com.beltano.carcast.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CastService : Service() {
    /**
     * The main dispatcher keeps every state change on the main thread; SupervisorJob keeps one
     * failed coroutine from cancelling the rest; onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Non-null only while a session runs; startCast and run both return early while it is set.
     */
    private var engine: CastEngine? = null
    private var projection: MediaProjection? = null
    /**
     * Set only while standby is on; each settle unregisters it and builds a new one.
     */
    private var automation: Automation? = null
    private var watch: Job? = null
    /**
     * Records whether this session started LocalVpnService, so stopCast stops only what was
     * started.
     */
    private var vpn = false
    /**
     * Counts shell losses; losses one to three try to reconnect, and the fourth, more than
     * MAX_SHELL_LOSSES, makes watchShell give up.
     */
    private var shellLosses = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        // Two channels: low importance for the ongoing notification, high importance for the
        // shell-loss alerts.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW),
        )
        manager.createNotificationChannel(
            NotificationChannel(ALERT_CHANNEL_ID, getString(R.string.alert_channel), NotificationManager.IMPORTANCE_HIGH),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Going foreground first meets the startForegroundService deadline even when
                // startCast later returns early.
                foreground(getString(R.string.notification_title), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
                val data = IntentCompat.getParcelableExtra(intent, EXTRA_DATA, Intent::class.java)
                // A missing result code becomes 0 and a missing consent becomes null, which Mirror
                // mode rejects.
                startCast(intent.getIntExtra(EXTRA_RESULT, 0), data)
            }
            ACTION_STOP -> {
                stopCast()
                settle()
            }
            else -> settle()
        }
        // START_NOT_STICKY: the system does not restart the service by itself after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Any session is stopped before the automation and the scope are torn down.
        stopCast()
        automation?.unregister()
        automation = null
        scope.cancel()
        super.onDestroy()
    }

    /** Keeps standby running when it is on; otherwise the service ends once no session is left. */
    private fun settle() {
        // Unregistering first keeps repeated settle calls from registering Automation twice.
        automation?.unregister()
        automation = null
        val features = FeatureSettings.load(this)
        if (features.standby) {
            if (engine == null) {
                // With no session the notification switches to the standby text under the
                // connected-device type; during a session it stays as it is.
                foreground(getString(R.string.notification_standby), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            }
            // Automation starts without consent, so in Mirror mode onStart ends in
            // error_mirror_auto; onWifiAvailable retries only when the last error was the wireless
            // one.
            automation = Automation(this, features, onStart = { startCast(0, null) }, onStop = { stopCast(); settle() },
                onWifiAvailable = { if (CastState.status.value.error == getString(R.string.error_wireless)) startCast(0, null) }).also { it.register() }
        } else if (engine == null) {
            // Without standby and with no session, the notification is removed and the service
            // stops; a running session keeps the service alive.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun startCast(resultCode: Int, consent: Intent?) {
        // A second start while a session runs is ignored.
        if (engine != null) return
        foreground(getString(R.string.notification_title), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        when (FeatureSettings.load(this).connectionMode) {
            ConnectionMode.Mirror -> {
                // Consent comes only from a person at the phone, so automation cannot start mirroring.
                if (consent == null) return fail(getString(R.string.error_mirror_auto))
                val manager = getSystemService(MediaProjectionManager::class.java)
                // A null projection from the manager fails the session with the consent error.
                val granted = manager.getMediaProjection(resultCode, consent)
                    ?: return fail(getString(R.string.error_consent))
                // Android 14 wants a callback before capture; the system ending the capture ends the session.
                granted.registerCallback(object : MediaProjection.Callback() {
                    // The identity check ignores callbacks from a projection that is no longer the
                    // current one.
                    override fun onStop() { if (projection === granted) scope.launch { stopCast(); settle() } }
                }, Handler(Looper.getMainLooper()))
                projection = granted
                // Mirror runs without the shell service.
                run(null)
            }
            ConnectionMode.Builtin -> scope.launch {
                // connect suspends on the main scope; any result other than Ready or NotPaired is
                // reported as the wireless error.
                when (ShellBridge.connect(this@CastService)) {
                    ShellBridge.Result.Ready -> run(ShellBridge.service.value)
                    ShellBridge.Result.NotPaired -> fail(getString(R.string.error_not_paired))
                    else -> fail(getString(R.string.error_wireless))
                }
            }
        }
    }

    private fun run(privileged: com.beltano.carcast.privileged.IPrivilegedService?) {
        // Checked again because the Builtin path gets here after a suspension, by which time
        // another start may already have run.
        if (engine != null) return
        // The engine's stop callback goes through the scope, so teardown happens on the main
        // thread.
        val started = CastEngine(this, privileged, projection) { scope.launch { stopCast(); settle() } }
        try {
            started.start()
        } catch (e: Exception) {
            Log.e(TAG, "송출 시작 실패", e)
            // A partly started engine is stopped before the error is shown, and engine stays null.
            started.stop()
            return fail(getString(R.string.error_start, e.message.orEmpty()))
        }
        engine = started
        // The VPN starts only after the engine has started.
        if (FeatureSettings.load(this).virtualAddress) {
            vpn = true
            LocalVpnService.start(this)
        }
        // Only the Builtin path passes a service, so only it watches for shell losses.
        if (privileged != null) watchShell()
    }

    /** A lost shell service stops the session; ShellBridge is asked to bring it back. */
    private fun watchShell() {
        // Any previous watch is cancelled so a reconnect does not leave two collectors.
        watch?.cancel()
        watch = scope.launch {
            // Non-null values, and values that arrive with no session running, are ignored.
            ShellBridge.service.collect { service ->
                if (service != null || engine == null) return@collect
                stopCast()
                shellLosses++
                if (shellLosses > MAX_SHELL_LOSSES) {
                    alert(getString(R.string.error_shell_lost_repeated))
                    return@collect fail(getString(R.string.error_shell_lost_repeated))
                }
                alert(getString(R.string.error_shell_reconnecting))
                // A Ready reconnect starts a fresh engine through run, which starts a new watch;
                // shellLosses keeps its count.
                if (ShellBridge.connect(this@CastService) == ShellBridge.Result.Ready) {
                    run(ShellBridge.service.value)
                } else {
                    alert(getString(R.string.error_shell_lost))
                    fail(getString(R.string.error_shell_lost))
                }
            }
        }
    }

    private fun stopCast() {
        // Every step is null-checked or flag-checked, so stopCast can run more than once.
        watch?.cancel()
        watch = null
        engine?.stop()
        engine = null
        projection?.stop()
        projection = null
        if (vpn) LocalVpnService.stop(this)
        vpn = false
        // The error field is left untouched, so a message set by fail stays visible.
        CastState.update { it.copy(running = false, pin = null, viewers = 0, stats = null) }
    }

    private fun fail(message: String) {
        // settle then either returns to standby or stops the service.
        CastState.update { it.copy(running = false, error = message) }
        settle()
    }

    private fun alert(text: String) {
        // Alerts use their own id and channel so they do not replace the foreground notification,
        // and a tap dismisses them.
        getSystemService(NotificationManager::class.java).notify(
            ALERT_ID,
            NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cast)
                .setContentTitle(getString(R.string.alert_shell_lost_title))
                .setContentText(text)
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun foreground(text: String, type: Int) {
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, CastService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_cast)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(0, getString(R.string.action_stop), stop)
            .build()
        // The same NOTIFICATION_ID is used each time, so a later call replaces the text and the
        // foreground type.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    companion object {
        private const val TAG = "CarCast"
        private const val CHANNEL_ID = "cast"
        private const val ALERT_CHANNEL_ID = "alert"
        private const val NOTIFICATION_ID = 1
        private const val ALERT_ID = 4
        private const val MAX_SHELL_LOSSES = 3
        const val ACTION_START = "com.beltano.carcast.action.START"
        const val ACTION_STOP = "com.beltano.carcast.action.STOP"
        /**
         * Only syncStandby sends this action, and onStartCommand handles it in its else branch
         * through settle.
         */
        private const val ACTION_SYNC = "com.beltano.carcast.action.SYNC_STANDBY"
        private const val EXTRA_RESULT = "result"
        private const val EXTRA_DATA = "data"

        /** Starts a session; Mirror mode passes the screen-capture consent result. */
        fun start(context: Context, resultCode: Int = 0, consent: Intent? = null) {
            // Started as a foreground service; the ACTION_START branch calls foreground before
            // anything else, which meets that requirement.
            ContextCompat.startForegroundService(
                context,
                Intent(context, CastService::class.java).setAction(ACTION_START)
                    .putExtra(EXTRA_RESULT, resultCode).putExtra(EXTRA_DATA, consent),
            )
        }

        fun stop(context: Context) {
            // ACTION_STOP ends the session and then settles, which keeps standby or stops the
            // service.
            context.startService(Intent(context, CastService::class.java).setAction(ACTION_STOP))
        }

        /** Applies the standby settings: starts waiting for the car, or lets the service go. */
        fun syncStandby(context: Context) {
            // With standby on, the service is promoted to the foreground, which settle does
            // through foreground when no session runs; with standby off, settle stops the service
            // unless a session runs.
            if (FeatureSettings.load(context).standby) {
                ContextCompat.startForegroundService(context, Intent(context, CastService::class.java).setAction(ACTION_SYNC))
            } else {
                context.startService(Intent(context, CastService::class.java).setAction(ACTION_SYNC))
            }
        }
    }
}
