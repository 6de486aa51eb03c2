/*
 * Implements ScreenHost on a MediaProjection virtual display that mirrors the screen into the
 * given Surface.
 */
package com.beltano.carcast.engine

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.view.Surface
import com.beltano.carcast.capture.VideoSize

/**
 * 미러 모드 — MediaProjection의 VirtualDisplay를 주어진 Surface로 미러링한다.
 */
class MirrorHost(
    private val projection: MediaProjection,
    private val densityDpi: Int,
) : ScreenHost {

    private var display: VirtualDisplay? = null
    override var displayId = 0
        private set

    override fun attach(surface: Surface, size: VideoSize) {
        // The two trailing nulls pass no callback and no handler, so display events are not
        // observed.
        display = projection.createVirtualDisplay(
            "CarCast",
            size.width,
            size.height,
            densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            surface,
            null,
            null,
        )
    }

    override fun update(surface: Surface, size: VideoSize) {
        // Both calls are skipped when attach has not run or release has already cleared the
        // display.
        display?.resize(size.width, size.height, densityDpi)
        display?.surface = surface
    }

    override fun release() {
        display?.release()
        // Clearing the reference makes a later update a no-op instead of touching a released
        // display.
        display = null
    }
}
