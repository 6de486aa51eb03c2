/*
 * Binds one display to an encoder surface. Pane calls attach, then update on resize, then release.
 */
package com.beltano.carcast.engine

import android.view.Surface
import com.beltano.carcast.capture.VideoSize

/**
 * 디스플레이 한 개를 인코더 서피스에 붙이는 쪽.
 */
interface ScreenHost {
	val displayId: Int
	fun attach(surface: Surface, size: VideoSize)
	fun update(surface: Surface, size: VideoSize)
	fun release()
}
