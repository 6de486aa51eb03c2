/*
 * Runs a foreground service that pairs this device with its own wireless-debugging endpoint from a
 * pairing code, then brings up the shell connection. A plain start searches for the pairing port
 * and posts a notification with a reply field. The reply, or a submit() call, comes back as an
 * ACTION_CODE intent. pair() then tries candidate ports one after another, each with its own time
 * limit, and finishes on success or reposts the input notification on failure. Progress is
 * published through the companion-level state flow, which outlives each service instance and which
 * the methods update in turn.
 */
package com.beltano.carcast.setup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.bravevik.kadb.Kadb
import com.beltano.carcast.R
import com.beltano.carcast.privileged.AdbDiscovery
import com.beltano.carcast.privileged.ShellBridge
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 무선 디버깅 페어링을 한 번 설정하는 포그라운드 서비스.
 *
 * 시작되면 페어링 포트를 찾아 두고, 알림 원격 입력이나 intent extra로
 * 코드를 받으면 kadb로 페어링한 뒤 곧장 셸 연결을 올린다.
 * 포트를 모르면 열린 로컬 포트를 차례로 시도한다.
 */
class PairingService : Service() {

    /**
     * A SupervisorJob keeps a failed discovery or pairing coroutine from cancelling the other;
     * onDestroy cancels both.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Kept so that a successful pairing can stop a search that is still running.
     */
    private var discovery: Job? = null
    /**
     * Null until discovery finds a port, and stays null if it finds none; pair() tries it after
     * the typed port.
     */
    private var pairingPort: Int? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every start, code deliveries included, enters the foreground first, because a service
     * started with startForegroundService must do so promptly.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createChannel()
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, waiting(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )

        if (intent?.action == ACTION_CODE) {
            // A notification reply takes precedence; submit() supplies the code as a plain extra
            // instead.
            val input = RemoteInput.getResultsFromIntent(intent)
                ?.getCharSequence(KEY_CODE)
                ?: intent.getStringExtra(KEY_CODE)
            // For example "123 456" becomes "123456"; if no digits remain, nothing is started, the
            // state is left as it was and the input prompt is put back.
            val code = input?.toString()?.filter(Char::isDigit) // 숫자만 남긴다
            // submit() sends 0 for an unknown port, so 0 or any out-of-range value becomes null;
            // 37123 is kept.
            val port = intent.getIntExtra(KEY_PORT, 0).takeIf { it in 1..65535 }
            if (!code.isNullOrEmpty()) pair(code, port) else repostInput()
        } else if (_state.value !is State.Searching && _state.value !is State.Ready) {
            discover()
        } else {
            repostInput()
        }
        // START_NOT_STICKY means the service is not recreated if its process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // 자연 종료(Done/Failed)가 이미 상태를 정했으면 그대로 둔다.
        val current = _state.value
        // _state lives in the companion, so without this reset observers would keep seeing
        // progress after the service is gone.
        if (current is State.Searching || current is State.Ready || current is State.Working) {
            _state.value = State.Idle
        }
        scope.cancel()
        super.onDestroy()
    }

    /** 페어링 포트 탐색. 제한 시간 안에 못 찾고 아직 검색 중이면 실패로 끝낸다. */
    private fun discover() {
        // clean = true posts the input prompt without replacing Searching with Ready.
        _state.value = State.Searching
        notifyInput(error = null, clean = true)
        discovery = scope.launch {
            // findPort is given 300 000 ms and yields null if no port turns up.
            val found = AdbDiscovery(this@PairingService)
                .findPort(AdbDiscovery.PAIRING, DISCOVERY_TIMEOUT_MS)
            pairingPort = found
            // The state checks make a late search result do nothing once a code has moved the
            // state past Searching.
            when {
                found == null && _state.value is State.Searching ->
                    finish(getString(R.string.pairing_timeout))
                found != null && _state.value is State.Searching ->
                    notifyInput(error = null) // 포트 잡음 -> 입력 알림 재게시
                else -> Unit // 이미 페어링 진행 중이거나 끝났다
            }
        }
    }

    /** @param typedPort 사용자가 입력한 포트. 있으면 발견된 포트보다 먼저 시도한다. */
    private fun pair(code: String, typedPort: Int?) {
        // Runs on Main; pairWithTimeout suspends instead of blocking, so the notification calls
        // stay on the main thread.
        scope.launch {
            _state.value = State.Working
            notifyText(getString(R.string.pairing_working))
            // 입력한 포트를 먼저, 발견된 포트를 그 뒤에 시도한다.
            val candidates = listOfNotNull(typedPort, pairingPort).distinct().ifEmpty {
                // 포트를 모른 채 코드가 왔다: 열린 로컬 포트를 차례로 시도한다.
                notifyText(getString(R.string.pairing_scanning))
                // Ready carries the scanning text for the UI while the ports are listed, then
                // Working resumes.
                _state.value = State.Ready(getString(R.string.pairing_scanning))
                AdbDiscovery(this@PairingService).openLocalPorts()
                    .also { _state.value = State.Working }
            }
            // If there are no candidates, the loop never runs and this failure leads to the input
            // prompt being reposted.
            var result = Result.failure<Unit>(IllegalStateException("열린 포트 없음"))
            // Ports are tried in order and the first success wins: if typed 37000 fails and
            // discovered 41000 works, the loop stops at 41000.
            for (port in candidates) {
                result = pairWithTimeout(port, code)
                Log.i(TAG, "페어링 시도 포트 $port: ${if (result.isSuccess) "성공" else result.exceptionOrNull()?.message}")
                if (result.isSuccess) break
            }
            // After a failure, discovery keeps running so that a port found later can serve the
            // next code.
            if (result.isSuccess) discovery?.cancel()
            // The device is marked paired before connecting. finish reports success even when the
            // shell connection fails; only the message differs.
            result.fold(
                onSuccess = {
                    // 페어링 즉시 셸 연결을 올려 끝낸다.
                    ShellBridge.markPaired(this@PairingService)
                    val connected = ShellBridge.connect(this@PairingService)
                    Log.i(TAG, "페어링 완료, 셸 연결: $connected")
                    finish(
                        getString(
                            if (connected == ShellBridge.Result.Ready) R.string.pairing_done
                            else R.string.pairing_shell_failed,
                        ),
                        success = true,
                    )
                },
                onFailure = { notifyInput(getString(R.string.pairing_failed)) },
            )
        }
    }

    /** 별도 스레드에서 페어링하고 결과를 Result로 받는다.
     *  제한 시간 안에 응답이 없으면 실패로 돌려준다. */
    private suspend fun pairWithTimeout(port: Int, code: String): Result<Unit> {
        // The deferred hands the thread's result back to the suspended coroutine.
        val box = CompletableDeferred<Result<Unit>>()
        // A dedicated thread runs the blocking Kadb.pair call, and runCatching turns any exception
        // into a failed Result.
        Thread({
            box.complete(runCatching { runBlocking { Kadb.pair(HOST, port, code) } })
        }, "pair-$port").start()
        // If 8 000 ms pass first, the wait is abandoned and a failure naming the port is returned.
        return withTimeoutOrNull(PAIR_TIMEOUT_MS) { box.await() }
            ?: Result.failure(IllegalStateException("포트 $port 응답 없음"))
    }

    /**
     * The state is set before stopSelf, so onDestroy sees Done or Failed and leaves it as it is.
     */
    private fun finish(message: String, success: Boolean = false) {
        _state.value = if (success) State.Done(message) else State.Failed(message)
        // The ongoing notification is removed, and the result is posted under RESULT_ID as a
        // dismissible one.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        getSystemService(NotificationManager::class.java)
            .notify(RESULT_ID, builder(message).setOngoing(false).build())
        stopSelf()
    }

    /** 진행 알림 문구만 갱신한다. */
    private fun notifyText(message: String) {
        // Reuses NOTIFICATION_ID and adds no action, so the reply button disappears while work is
        // in progress.
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, builder(message).build())
    }

    /** 원격 입력 알림 게시/재게시. */
    private fun notifyInput(error: String?, clean: Boolean = false) {
        // discover() and a repost while searching pass clean so that Searching is kept; all other
        // callers record Ready with the message.
        if (!clean) _state.value = State.Ready(error)
        val remoteInput = RemoteInput.Builder(KEY_CODE)
            .setLabel(getString(R.string.pairing_code_hint))
            .build()
        // Request code 0 with FLAG_UPDATE_CURRENT makes every repost reuse one PendingIntent.
        val action = NotificationCompat.Action.Builder(
            0, getString(R.string.pairing_enter),
            PendingIntent.getService(
                this, 0,
                Intent(this, PairingService::class.java).setAction(ACTION_CODE),
                // 원격 입력 결과가 들어와야 하므로 가변(mutable) PendingIntent여야 한다.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            ),
        ).addRemoteInput(remoteInput).build()

        // Replaces the progress notification and shows either the error or the ready prompt.
        getSystemService(NotificationManager::class.java).notify(
            NOTIFICATION_ID,
            builder(error ?: getString(R.string.pairing_ready)).addAction(action).build(),
        )
    }

    /** Puts back the input prompt that the waiting notification of a later start replaced. */
    private fun repostInput() {
        val current = _state.value
        if (current is State.Searching || current is State.Ready) {
            notifyInput((current as? State.Ready)?.error, clean = current is State.Searching)
        }
    }

    private fun waiting(): Notification = builder(getString(R.string.pairing_waiting)).build()

    /**
     * Every notification is ongoing; finish() clears that flag for the result notification.
     */
    private fun builder(text: String): NotificationCompat.Builder =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_cast)
            .setContentTitle(getString(R.string.setup_title))
            .setContentText(text)
            // 채널 중요도(IMPORTANCE_HIGH)에 맞춘 우선순위.
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)

    /**
     * Called on every start; creating a channel with an existing ID does not add a second channel.
     */
    private fun createChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.setup_title), NotificationManager.IMPORTANCE_HIGH),
        )
    }

    /** UI가 관찰하는 페어링 상태. */
    sealed interface State {
        data object Idle : State
        data object Searching : State
        /** @param error 표시할 안내/오류 메시지(없으면 null). */
        data class Ready(val error: String?) : State
        /**
         * Set while the pairing attempts run.
         */
        data object Working : State
        /**
         * Also used when pairing worked but the shell connection did not; the message tells which
         * case occurred.
         */
        data class Done(val message: String) : State
        data class Failed(val message: String) : State
    }

    companion object {
        private const val TAG = "CarCast"
        private const val CHANNEL_ID = "pairing"
        private const val NOTIFICATION_ID = 2
        /**
         * A separate ID keeps the result notification visible after stopForeground removes
         * NOTIFICATION_ID.
         */
        private const val RESULT_ID = 3
        /**
         * Pairing targets the device's own debugging service over loopback.
         */
        private const val HOST = "127.0.0.1"
        private const val KEY_CODE = "code"
        private const val KEY_PORT = "port"
        private const val ACTION_CODE = "com.beltano.carcast.action.PAIR_CODE"
        private const val DISCOVERY_TIMEOUT_MS = 300_000L
        /**
         * This applies to each port, so scanning N open ports can take up to N × 8 s.
         */
        private const val PAIR_TIMEOUT_MS = 8_000L

        /**
         * Held at companion level so the UI can observe it without binding (onBind returns null).
         */
        private val _state = MutableStateFlow<State>(State.Idle)
        val state: StateFlow<State> = _state.asStateFlow()

        /**
         * A start without an action begins discovery.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, PairingService::class.java))
        }

        /**
         * 코드(및 [port])를 서비스로 전달한다.
         *
         * [port]가 null이면 포트를 모른다는 뜻으로, 서비스가 발견된 포트나
         * 열린 로컬 포트를 시도한다.
         */
        fun submit(context: Context, code: String, port: Int? = null) {
            // A null port travels as 0, which onStartCommand turns back into null.
            ContextCompat.startForegroundService(
                context,
                Intent(context, PairingService::class.java)
                    .setAction(ACTION_CODE)
                    .putExtra(KEY_CODE, code)
                    .putExtra(KEY_PORT, port ?: 0),
            )
        }
    }
}
