/*
 * Ties one display's host to a screen encoder whose packets and config line flow into a video hub,
 * and also keeps that display's touch tracker, current app and surface size. start brings up the
 * first encoder and attaches its surface. resize starts a replacement encoder and switches the
 * host to it before the old one stops. stop releases the host before stopping the encoder. The hub
 * asks for key frames through requestKeyFrame, which goes to whichever encoder is current.
 */
package com.beltano.carcast.engine

import android.util.Log
import com.beltano.carcast.capture.ScreenEncoder
import com.beltano.carcast.capture.VideoSize
import com.beltano.carcast.net.VideoHub

/**
 * 디스플레이 한 개에 붙는 한 묶음 — ScreenHost, 인코더, 영상 허브, 터치 추적기.
 */
class Pane(
	val index: Int,
	private val host: ScreenHost,
	private val fps: Int,
	private val bitrateMbps: Int,
	private val onError: (Exception) -> Unit,
) {
	val hub = VideoHub(requestKeyFrame = ::requestKeyFrame)
	val tracker = PointerTracker()
	val displayId: Int get() = host.displayId

	/** 이 디스플레이에 지금 떠 있는 앱의 패키지 (없으면 null). */
	@Volatile var currentPackage: String? = null

	/** 이 디스플레이에 지금 서피스가 붙은 해상도. */
	@Volatile var size: VideoSize = VideoSize(0, 0)
		private set

	/** 연속 터치 제스처의 시작 시각. */
	var downTime = 0L

	private var encoder: ScreenEncoder? = null

	/** 새 인코더를 먼저 띄운 뒤 그 서피스를 호스트에 붙인다. */
	@Synchronized
	fun start(initial: VideoSize) {
		val next = newEncoder(initial)
		next.start()
		runCatching { host.attach(next.surface, initial) }.onFailure { next.stop() }.getOrThrow()
		encoder = next
		size = initial
	}

	/**
	 * 새 인코더를 먼저 띄우고 호스트를 새 서피스로 바꾼 다음에야 옛 인코더를 멈춘다.
	 * 같은 크기면 아무것도 하지 않는다.
	 */
	@Synchronized
	fun resize(next: VideoSize) {
		// Before start, size is 0x0, so a request for 0x0 returns here without creating an
		// encoder.
		if (next == size) return
		val previous = encoder
		val replacement = newEncoder(next)
		replacement.start()
		runCatching { host.update(replacement.surface, next) }.onFailure { replacement.stop() }.getOrThrow()
		encoder = replacement
		size = next
		previous?.stop()
	}

	/** 인코더가 있으면 키 프레임을 요청한다. */
	fun requestKeyFrame() {
		// This method is not synchronized, so it reads the current encoder without waiting on
		// start, resize or stop. It does nothing before start and after stop.
		encoder?.requestKeyFrame()
	}

	/** 호스트를 먼저 놓은 다음 인코더를 멈춘다. */
	@Synchronized fun stop() {
		host.release()
		encoder?.stop()
		encoder = null
	}

	/** 코덱 설정이 나오면 허브에 config 줄을 발행하고, 패킷은 허브로 넘긴다. */
	private fun newEncoder(target: VideoSize): ScreenEncoder {
		return ScreenEncoder(
			target,
			fps,
			bitrateMbps,
			onConfig = { codec ->
				Log.i(TAG, "화면 $index 코덱 $codec ${target.width}x${target.height}")
				hub.publishConfig("config $codec ${target.width} ${target.height}")
			},
			onFrame = hub::publish,
			onError = onError,
		)
	}

	private companion object {
		const val TAG = "CarCast"
	}
}
