/*
 * Implements ScreenHost by asking the privileged service to create, resize and release a virtual
 * display rendering into the given Surface, keeping the returned id for the later calls.
 */
package com.beltano.carcast.engine

import android.view.Surface
import com.beltano.carcast.capture.VideoSize
import com.beltano.carcast.privileged.IPrivilegedService

/**
 * 독립 VirtualDisplay 모드 — 특권 서비스를 통해 디스플레이를 만들고 갱신·해제한다.
 * 서비스 호출이 실패하면 attach·update가 예외를 던진다.
 */
class IndependentHost(
    private val service: IPrivilegedService,
    private val name: String,
    private val densityDpi: Int,
) : ScreenHost {

    override var displayId = NO_DISPLAY
        private set

    /** 미생성 상태의 센티넬. */
    private companion object { const val NO_DISPLAY = -1 }

    override fun attach(surface: Surface, size: VideoSize) {
        displayId = service.createDisplay(name, size.width, size.height, densityDpi, surface)
    }

    override fun update(surface: Surface, size: VideoSize) {
        service.updateDisplay(displayId, size.width, size.height, densityDpi, surface)
    }

    override fun release() {
        // A release error is swallowed and the id is reset anyway, so release can be called
        // repeatedly and returns the host to the unattached state.
        if (displayId != NO_DISPLAY) runCatching { service.releaseDisplay(displayId) }
        displayId = NO_DISPLAY
    }
}
