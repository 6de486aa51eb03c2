/*
 * Stand-in for the system's screen-capture grant, which Robolectric lacks: the result that the
 * consent dialog gives when the user accepts, holding a media projection token. The token answers
 * as a granted, valid projection of the screen, so MediaProjectionManager hands the app its
 * MediaProjection and virtual displays can be made through it; it grants no audio and no task.
 */
package com.beltano.carcast.stubs

import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import java.lang.reflect.Proxy

object StandInProjection {
    private const val EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION"
    private const val NO_TASK = -1

    fun consent(): Intent {
        val token = Binder()
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
            when (method.name) {
                "asBinder" -> token
                "isValid", "canProjectVideo" -> true
                "canProjectAudio", "canProjectSecureVideo" -> false
                "applyVirtualDisplayFlags" -> args[0]
                "getTaskId" -> NO_TASK
                else -> null
            }
        } as IMediaProjection
        token.attachInterface(projection, IMediaProjection::class.java.name)
        return Intent().putExtras(Bundle().apply { putBinder(EXTRA_MEDIA_PROJECTION, token) })
    }
}
