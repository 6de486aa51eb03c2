/*
 * Runs one casting session for a car viewer. start() listens for HTTP on the configured port and
 * for HTTPS on the next port. Both listeners are served by a single CastServer that calls back
 * into this engine through CastControl. It then creates pane 0, starts audio, runs the configured
 * auto-launches and publishes the session to CastState. Viewer callbacks find a pane by its list
 * index and, when a shell-privileged service is present, inject input or run am/cmd commands
 * against that pane's display. In independent mode each pane owns its own virtual display and a
 * second pane can be split off; otherwise panes mirror the phone screen.
 */
package com.beltano.carcast.engine

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.beltano.carcast.R
import com.beltano.carcast.capture.VideoSize
import com.beltano.carcast.net.CastControl
import com.beltano.carcast.net.CastServer
import com.beltano.carcast.net.HttpServer
import com.beltano.carcast.net.PinGate
import com.beltano.carcast.net.Tls
import com.beltano.carcast.net.VideoHub
import com.beltano.carcast.net.ViewerStats
import com.beltano.carcast.privileged.IPrivilegedService
import com.beltano.carcast.privileged.IShellListener
import com.beltano.carcast.service.CastState
import com.beltano.carcast.service.DiagnosticsStore
import com.beltano.carcast.service.UsageStore
import com.beltano.carcast.service.ViewerTokens
import com.beltano.carcast.settings.CastSettings
import com.beltano.carcast.settings.FeatureSettings
import com.beltano.carcast.ui.ScreenSaverActivity
import java.io.IOException
import java.io.InputStream
import java.net.ServerSocket
import java.security.InvalidAlgorithmParameterException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * 송출 엔진. 권한에 따라 호스트를 골라 1~2개의 [Pane]을 관리하고,
 * 시청자 입력을 창 좌표계로 주입한다.
 *
 * 모드는 권한으로 결정된다.
 *  - 독립(셸 권한, 투영 없음): 가상 화면에 창을 만든다
 *  - 미러: 폰 화면을 미디어 투영으로 송출한다
 *
 * @param privileged 셸 권한 서비스. 없으면 입력 주입과 앱 실행을 하지 않는다
 * @param projection 미디어 투영 토큰. 있으면 미러 모드
 * @param onFatal 인코더 오류 시 호출
 */
class CastEngine(
    private val context: Context,
    private val privileged: IPrivilegedService?,
    private val projection: MediaProjection?,
    private val onFatal: () -> Unit,
) : CastControl {

    /**
     * Both settings objects are loaded once at construction, so every later decision in the engine
     * uses these values.
     */
    private val settings = CastSettings.load(context)
    private val features = FeatureSettings.load(context)
    // 독립 모드: 셸 권한으로 display와 창을 만든다. projection이 없을 때만 쓴다
    private val independent = privileged != null && projection == null
    /**
     * The list index is the pane number viewers send. Copy-on-write lets the callbacks read the
     * list while onLayout adds or removes pane 1.
     */
    private val panes = CopyOnWriteArrayList<Pane>()
    private val catalog = AppCatalog(context)
    private val diagnostics = DiagnosticsStore(context)
    private val tokens = ViewerTokens(context)
    /**
     * onBytesSent adds to this counter and onStats reports its current value. stop() drains it
     * into UsageStore.
     */
    private val sentBytes = AtomicLong()
    @Volatile private var split = false
    /**
     * onTouch writes this and sendPhoneAppToCar reads it. If pane 1 has since been removed, the
     * lookup returns null and the first pane is used instead.
     */
    @Volatile private var lastPane = 0 // 마지막으로 터치한 창 (폰 앱을 보낼 곳)

    /**
     * This is set only after startAudio succeeds, and stop() clears it.
     */
    private var audio: AudioSource? = null

    /**
     * This stays null unless audio capture started, and capabilities advertises "audio" only when
     * it is non-null.
     */
    override var audioHub: VideoHub? = null
        private set

    // 첫 시청자 접속 시 자동 재생을 한 번만 하기 위한 표시
    private val greetedViewer = AtomicBoolean(false)
    /**
     * These are the default display's real pixel size and density, captured once. Mirror mode uses
     * them to size the first pane and to scale touch coordinates.
     */
    private val mirrorMetrics = displayMetrics()
    /**
     * The density scales with the long edge. For example, a density of 160 with longEdge 1920
     * gives 160*1920/1280 = 240. With longEdge 640 it gives 80, which is raised to 120.
     */
    private val dpi = (features.displayDensity * settings.longEdge / BASE_LONG_EDGE).coerceAtLeast(MIN_DPI)

    // 셸 쪽에서 폰 앱을 차량으로 보내라는 요청을 받는다
    private val shellListener = object : IShellListener.Stub() {
        override fun onSendToCar() = sendPhoneAppToCar()
    }

    // 폰 화면이 꺼지는 순간을 본다
    private val phoneDisplayListener = object : DisplayManager.DisplayListener {
        // 꺼짐이 반복되지 않도록 이전 상태를 들고 있는다 (켜져 있다가 꺼진 순간에만)
        private var wasOff = false
        // Only the phone's own display is watched; virtual displays created for panes are ignored.
        override fun onDisplayChanged(id: Int) {
            if (id != Display.DEFAULT_DISPLAY) return
            val dm = context.getSystemService(DisplayManager::class.java)
            // If the display is missing, state compares unequal to STATE_OFF, so it is treated as
            // on.
            val off = dm.getDisplay(id)?.state == Display.STATE_OFF
            // This is edge-triggered. The saver appears only on an on→off change, not on repeated
            // OFF reports.
            if (off && !wasOff) showScreenSaver()
            wasOff = off
        }
        override fun onDisplayAdded(id: Int) {}
        override fun onDisplayRemoved(id: Int) {}
    }

    /**
     * 시청자가 있을 때 폰 화면이 꺼지면, 셸 권한으로 화면을 깨우고 보호 화면을 띄운다.
     */
    private fun showScreenSaver() {
        // 차와 연결된 시청자가 있을 때만 보호 화면을 띄운다
        val connected = panes.firstOrNull()?.hub?.viewerCount ?: 0
        // Only pane 0's hub is counted, so viewers of pane 1 alone do not trigger the saver.
        if (connected == 0) return
        // 화면 켜짐 유지 설정이 꺼져 있으면 건드리지 않는다
        if (!features.keepScreenAwake) return
        // Builds the package/class form that `am start -n` expects.
        val cmp = "${context.packageName}/${ScreenSaverActivity::class.java.name}"
        // The shell calls run off the calling thread. Wake comes before start, and each call is
        // wrapped separately so a failed wake still attempts the activity start.
        thread {
            runCatching { privileged?.run(arrayOf("input", "keyevent", "KEYCODE_WAKEUP")) }
            runCatching { privileged?.run(arrayOf("am", "start", "--user", "0", "-n", cmp)) }
        }
        Log.i(TAG, "폰 화면 꺼짐: 보호 화면 표시")
    }

    private var server: HttpServer? = null

    override val connectionName: String get() = features.connectionMode.key

    override val layout: String get() = if (split) "split" else "single"

    /**
     * With shell rights, independent mode and audio this yields "input launch independent split
     * audio"; in mirror mode with none of them it is an empty string.
     */
    override val capabilities: String get() = buildList {
        if (privileged != null) addAll(listOf("input", "launch"))
        if (independent) addAll(listOf("independent", "split"))
        if (audioHub != null) add("audio")
    }.joinToString(" ")

    /**
     * 엔진을 시작한다.
     *
     * HTTP·HTTPS 서버와 기본 창(pane)을 만들고, 오디오와 자동 실행을 처리한다.
     *  - HTTP는 설정 포트, HTTPS는 그 다음 포트에서 받는다
     *  - 창: [independent] 셸 권한 = 빈 가상display, 그 외 = 폰 화면 크기
     *
     * @throws IOException 포트 점유 등
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun start() {
        // 이전 실행의 셸 서비스 상태를 먼저 비운다
        runCatching { privileged?.reset() }

        // HTTP 포트
        val httpPort = settings.port
        // HTTPS 포트는 그 다음 번호
        val httpsPort = settings.port + 1
        // The gate generates the PIN that is published to CastState below. Viewer tokens issued by
        // newViewerToken pass through isRemembered.
        val gate = PinGate(
            isRemembered = tokens::isValid,
        )
        // Asset loading returns null for a missing or unreadable file instead of throwing.
        val cast = CastServer(
            control = this,
            gate = gate,
            port = httpPort,
            httpsPort = httpsPort,
            asset = { name -> runCatching { context.assets.open(name).use(InputStream::readBytes) }.getOrNull() },
            )
        server = HttpServer(cast) { line -> Log.d(TAG, line) }
        // ServerSocket throws if the port is taken. server is assigned first, so if HTTPS setup
        // fails below, stop() can still shut down the HTTP listener already running.
        server!!.listen(ServerSocket(httpPort))
        // The security exceptions declared on start() come from building this TLS context.
        server!!.listen(ServerSocket(httpsPort), Tls.createContext())

        // Independent panes start at VideoSize.initial and are later resized by onViewport. Mirror
        // panes fit the phone's real pixel ratio into longEdge.
        val logicalSize = if (independent) {
            VideoSize.initial(settings.longEdge)
        } else {
            VideoSize.fit(mirrorMetrics.widthPixels, mirrorMetrics.heightPixels, settings.longEdge)
        }
        // 첫 창
        addPane(logicalSize)
        // 오디오 시작. 지난 실행의 오류는 먼저 비운다
        CastState.update { it.copy(error = null) }
        startAudio()

        // The listener and the shell callback are registered only in independent mode. stop()
        // unregisters them under the same condition.
        if (independent) {
            // 셸에서 폰 앱을 차량으로 보내는 요청을 받는다
            runCatching { privileged?.setListener(shellListener) }
            // 폰 화면 꺼짐/켜짐 감지
            context.getSystemService(DisplayManager::class.java)
                .registerDisplayListener(phoneDisplayListener, Handler(Looper.getMainLooper()))
        }

        // 자동 실행 패키지가 있으면 바로 실행 (차량 첫 창)
        if (features.autoLaunchPackage.isNotEmpty()) onLaunch(0, features.autoLaunchPackage)
        // 내비게이션 패키지가 있으면 바로 실행 (폰 화면)
        if (features.navigationPackage.isNotEmpty()) launchOnPhone(features.navigationPackage)

        // The session is published only after the listeners and pane 0 are up.
        CastState.update {
            it.copy(
                running = true,
                independent = independent,
                pin = gate.pin,
                httpPort = httpPort,
                tlsPort = httpsPort,
                virtualAddress = features.virtualAddress,
            )
        }
        Log.i(TAG, "송출 시작 $settings 독립=$independent 입력=${privileged != null} 방식=$connectionName")
    }

    /**
     * 엔진을 정지한다.
     *
     * 총 송출량은 [UsageStore]에 더한다.
     */
    fun stop() {
        // This matches the registration condition in start(), so the listener is never
        // unregistered without having been registered.
        if (independent) {
            runCatching { privileged?.setListener(null) }
            context.getSystemService(DisplayManager::class.java)
                .unregisterDisplayListener(phoneDisplayListener)
        }
        audio?.stop()
        audio = null
        server?.stop()
        server = null
        panes.forEach(Pane::stop)
        panes.clear()
        // getAndSet(0) means a second stop() adds zero instead of counting the bytes twice.
        UsageStore(context).add(sentBytes.getAndSet(0))
    }

    override fun hub(pane: Int): VideoHub? = panes.getOrNull(pane)?.hub

    /**
     * An unknown pane index does nothing.
     */
    override fun requestKeyFrame(pane: Int) = panes.getOrNull(pane)?.requestKeyFrame() ?: Unit

    override fun onViewport(pane: Int, width: Int, height: Int) {
        // 독립 모드만 뷰포트에 맞춰 해상도를 바꾼다. 미러는 폰 화면을 그대로 비춘다
        if (!independent) return
        // This is ignored in mirror mode, so mirrored panes keep the phone's aspect.
        panes.getOrNull(pane)?.resize(VideoSize.forViewport(width, height, settings.longEdge))
    }

    override fun onTouch(pane: Int, kind: Char, pointer: Int, x: Float, y: Float) {
        val privileged = this.privileged ?: return // 셸 권한이 없으면 주입할 수 없다
        val target = panes.getOrNull(pane) ?: return
        lastPane = pane
        // The tracker returns null when this report produces no event to inject.
        val result = target.tracker.apply(kind, pointer, x, y) ?: return
        // 비율 좌표(0~1)에 곱할 창 픽셀 크기
        val displayWidth = if (independent) target.size.width else mirrorMetrics.widthPixels
        val displayHeight = if (independent) target.size.height else mirrorMetrics.heightPixels
        val now = SystemClock.uptimeMillis()
        // Each pane keeps the DOWN time, so later MOVE and UP events in the same gesture carry the
        // same downTime.
        if (result.action == MotionEvent.ACTION_DOWN) target.downTime = now
        val properties = Array(result.pointers.size) { i ->
            MotionEvent.PointerProperties().apply {
                // 포인터 id를 담는다
                id = result.pointers[i].id
                toolType = MotionEvent.TOOL_TYPE_FINGER
            }
        }
        val coords = Array(result.pointers.size) { i ->
            MotionEvent.PointerCoords().apply {
                // 비율 좌표(0~1)를 창의 실제 크기로 바꿔서 주입한다
                this.x = result.pointers[i].x * displayWidth
                this.y = result.pointers[i].y * displayHeight
                pressure = 1f; size = 1f
            }
        }
        // The pointer index is packed into the action bits. For example, POINTER_DOWN for index 1
        // becomes 5 | (1 shl 8) = 261. The remaining arguments set no meta state, no buttons, unit
        // precision, device -1, no edge flags, touchscreen source and no flags.
        val event = MotionEvent.obtain(
            target.downTime, now, result.action or (result.actionIndex shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            result.pointers.size, properties, coords,
            0, 0, 1f, 1f, -1, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
        try {
            // 대상 display에 직접 주입한다
            privileged.injectMotion(event, target.displayId)
        } catch (e: Exception) {
            Log.w(TAG, "터치 주입 실패", e)
        } finally {
            // Recycling in finally returns the event to the pool even when injection throws.
            event.recycle()
        }
    }

    override fun onButton(pane: Int, name: String) {
        val privileged = this.privileged ?: return
        val target = panes.getOrNull(pane) ?: return
        // 뒤로 버튼만 대상 화면에 직접 주입한다
        val code = when (name) {
            "back" -> KeyEvent.KEYCODE_BACK
            else -> return
        }
        val now = SystemClock.uptimeMillis()
        // A down/up pair with the same timestamp makes one press. Each is wrapped separately, so a
        // failed down still sends the up.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            runCatching {
                privileged.injectKey(KeyEvent(now, now, action, code, 0, 0, -1, 0, 0, InputDevice.SOURCE_KEYBOARD), target.displayId)
            }
        }
    }

    override fun onLaunch(pane: Int, packageName: String) {
        val target = panes.getOrNull(pane) ?: return
        // currentPackage changes only if the am command did not throw; am's own output is only
        // logged.
        if (startActivity(packageName, target.displayId)) target.currentPackage = packageName
    }

    override fun onSendToPhone(pane: Int) {
        val target = panes.getOrNull(pane) ?: return
        // 지금 차량에 보이는 앱의 태스크를 그 창째 폰 화면(display 0)으로 돌려보낸다.
        val task = visibleTask(target.displayId) ?: return
        // The whole root task moves to display 0, and the pane no longer claims a package.
        moveTask(task.rootTaskId, Display.DEFAULT_DISPLAY)
        target.currentPackage = null
    }

    /**
     * 폰 화면에 보이는 앱을 마지막으로 조작한 차량 창(없으면 첫 창)으로 옮긴다.
     */
    private fun sendPhoneAppToCar() {
        // Falls back to pane 0 when the last touched pane is gone; does nothing when there are no
        // panes.
        val target = panes.getOrNull(lastPane) ?: panes.firstOrNull() ?: return
        val task = visibleTask(Display.DEFAULT_DISPLAY) ?: return
        moveTask(task.rootTaskId, target.displayId)
        target.currentPackage = task.packageName
        // Tells this pane's viewers which app arrived.
        target.hub.publishText("opened ${task.packageName}")
        Log.i(TAG, "폰 앱을 차량으로 이동: ${task.packageName}")
    }

    /** 지정한 디스플레이에서 보이는(visible) 태스크를 셸 권한으로 찾는다. */
    private fun visibleTask(displayId: Int): TaskList.Task? {
        // Returns null when there is no shell service or the command throws. The raw stack list is
        // parsed with the catalog's system package set.
        val out = runCatching { privileged?.run(arrayOf("cmd", "activity", "stack", "list")) }.getOrNull()
        return out?.let { TaskList.visibleTask(it, displayId, catalog.systemPackages()) }
    }

    /** 태스크를 통째 지정한 디스플레이로 옮긴다 (셸 권한, am display move-stack). */
    private fun moveTask(rootTaskId: Int, displayId: Int) {
        // The outcome is only logged (first output line); callers proceed regardless.
        val out = runCatching { privileged?.run(arrayOf("am", "display", "move-stack", rootTaskId.toString(), displayId.toString())) }.getOrNull()
        Log.i(TAG, "태스크 $rootTaskId -> 화면 $displayId: ${out?.lineSequence()?.firstOrNull()}")
    }

    override fun onLayout(split: Boolean) {
        Log.i(TAG, "화면 배치 요청 ${if (split) "split" else "single"} (현재 $layout, 독립=$independent)")
        // Split is possible only in independent mode and only when the layout actually changes;
        // any other request just re-announces the current layout.
        if (independent && split != this.split) {
            // Locking keeps two layout requests from both adding or both removing pane 1.
            synchronized(panes) {
                if (split) {
                    val first = panes.first().size
                    // Pane 1 gets half the first pane's width, rounded down to a multiple of 16,
                    // at the same height. For example, 1366 becomes 683 and then 672. Pane 0
                    // itself is not resized.
                    if (panes.size == 1) addPane(VideoSize(first.width / 2 / ALIGN * ALIGN, first.height))
                } else {
                    // Pane 1 is removed from the list before it is stopped.
                    panes.getOrNull(1)?.let { removed -> panes.remove(removed).also { removed.stop() } }
                }
                this.split = split
            }
            panes.firstOrNull()?.hub?.publishText("layout $layout")
            Log.i(TAG, "화면 배치 $layout")
        } else {
            // 바뀐 게 없어도 현재 배치를 알린다
            panes.firstOrNull()?.hub?.publishText("layout $layout")
        }
    }

    override fun onStats(stats: ViewerStats) {
        CastState.update { it.copy(stats = stats, sessionBytes = sentBytes.get()) }
    }

    override fun onViewersChanged() {
        // Only pane 0's viewers are counted.
        val count = panes.firstOrNull()?.hub?.viewerCount ?: 0
        Log.i(TAG, "시청자 ${count}명")
        CastState.update { it.copy(viewers = count) }
        // 이탈 후 재접속해도 다시 재생되지 않도록 자동 재생은 한 번만
        if (count > 0 && features.autoMusic && greetedViewer.compareAndSet(false, true)) playMusic()
    }

    override fun onBytesSent(size: Int) {
        sentBytes.addAndGet(size.toLong())
    }

    override fun onDiagnostics(json: String) {
        // The JSON is written through DiagnosticsStore, and only the returned file's name is
        // logged.
        val file = diagnostics.save(json)
        Log.i(TAG, "진단 결과 저장: ${file.name}")
        CastState.update { it.copy(diagnosticsReceived = it.diagnosticsReceived + 1) }
    }

    override fun newViewerToken(): String = tokens.issue()

    override fun appsJson(): String = catalog.toJson()

    override fun appIcon(packageName: String): ByteArray? = catalog.iconPng(packageName)

    /**
     * 창(pane)을 하나 만들어 목록에 붙인다.
     *
     * 독립 모드면 셸 권한으로 가상display를 만들고, 그 외는 미디어 투영으로 폰 화면을 가져온다.
     */
    private fun addPane(size: VideoSize) {
        // The new pane's index equals the current size, giving display names CarCast-0 and
        // CarCast-1.
        val index = panes.size
        val host: ScreenHost = if (independent) {
            // independent implies privileged is non-null.
            IndependentHost(privileged!!, "CarCast-$index", dpi)
        } else {
            MirrorHost(projection!!, mirrorMetrics.densityDpi)
        }
        // An encoder error in any pane logs and then calls onFatal.
        val pane = Pane(index, host, settings.fps, settings.bitrateMbps) {
            Log.e(TAG, "인코더 오류", it)
            onFatal()
        }
        // The pane is started before it is added, so lookups never return an unstarted pane.
        pane.start(size)
        panes.add(pane)
    }

    private fun startAudio() {
        // Shell capture is preferred; projection capture also needs RECORD_AUDIO. With neither,
        // the method returns with audio left off and no error set.
        if (!features.wifiAudio) return
        val hub = VideoHub(keepRecent = false) {}
        val source = AudioSource(hub)
        try {
            when {
                privileged != null -> source.startFromShell(privileged)
                projection != null && canRecord() -> source.startFromProjection(projection)
                else -> return
            }
            // Both fields are set only after capture started, so a failure leaves audioHub null.
            audio = source
            audioHub = hub
        } catch (e: Exception) {
            Log.w(TAG, "오디오 시작 실패", e)
            // The audio error is written to CastState here.
            CastState.update { it.copy(error = context.getString(R.string.error_audio)) }
        }
    }

    private fun canRecord(): Boolean = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

    /** 폰 화면에 앱을 띄운다. */
    private fun launchOnPhone(packageName: String) {
        startActivity(packageName, Display.DEFAULT_DISPLAY)
    }

    /** 앱의 실행 컴포넌트를 찾아 셸 권한으로 지정한 화면에 실행한다. */
    private fun startActivity(packageName: String, displayId: Int): Boolean {
        val privileged = this.privileged ?: return false
        // Returns false without a shell service or when the catalog has no launch component for
        // the package.
        val component = catalog.component(packageName)?.flattenToShortString() ?: return false
        val out = runCatching {
            privileged.run(arrayOf("am", "start", "--user", "0", "--display", displayId.toString(), "-n", component))
        }
        Log.i(TAG, "앱 실행 $component 화면=$displayId: ${out.getOrNull()?.lineSequence()?.firstOrNull()}")
        // True means the shell call did not throw, not that the activity actually started.
        return out.isSuccess
    }

    /**
     * 미디어 재생 키(누름/뗌 한 쌍)를 보내 음악을 재생한다.
     */
    private fun playMusic() {
        // The key pair goes through AudioManager, not the shell, so it works without the
        // privileged service.
        val audioManager = context.getSystemService(AudioManager::class.java)
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            audioManager.dispatchMediaKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY))
        }
        Log.i(TAG, "음악 재생 명령")
    }

    private fun displayMetrics(): DisplayMetrics {
        val display = context.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
        val metrics = DisplayMetrics()
        // Real metrics give the full physical size of the display rather than the app area.
        display.getRealMetrics(metrics)
        return metrics
    }

    private companion object {
        /** 설정 밀도가 맞춰진 기준 긴 변(픽셀) */
        const val BASE_LONG_EDGE = 1280

        /** 가상 화면 최소 밀도 */
        const val MIN_DPI = 120

        /** 송출 해상도를 맞추는 단위(픽셀). */
        const val ALIGN = 16

        const val TAG = "CarCast"
    }
}
