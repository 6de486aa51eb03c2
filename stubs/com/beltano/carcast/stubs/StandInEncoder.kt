/*
 * Stand-in for the phone's H.264 encoder, which Robolectric lacks. Robolectric's MediaCodec
 * shadow runs buffer codecs only; this one also hands out the input surface that ScreenEncoder
 * asks for, backed by a SurfaceTexture, and registers an encoder for video/avc. No frames are
 * drawn on that surface here, so no video comes out.
 */
package com.beltano.carcast.stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class StandInEncoder : ShadowMediaCodec() {
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))

    companion object {
        fun install() {
            addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output -> output.put(input) })
        }

        private const val BUFFER_SIZE = 64 * 1024
    }
}
