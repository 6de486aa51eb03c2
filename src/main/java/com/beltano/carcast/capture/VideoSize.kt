/*
 * Computes encoder dimensions. It scales a source size down, never up, so its longer side fits
 * longEdge, then rounds each side to a multiple of 16, with 16 as the minimum.
 */
package com.beltano.carcast.capture

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

data class VideoSize(val width: Int, val height: Int) {
    companion object {
        private const val MIN_VIEWPORT = 240

        fun fit(sourceWidth: Int, sourceHeight: Int, longEdge: Int): VideoSize {
            // Example: fit(1920, 1080, 1280) gives a scale of 0.667, so the sides become 1280 and
            // 720, both already multiples of 16.
            val scale = min(
                1.0,
                longEdge.toDouble() / max(sourceWidth, sourceHeight),
            )
            // Rounding can slightly exceed longEdge: 1000 / 16 = 62.5 rounds to 63, giving 1008.
            fun align(value: Double) = max(16, (value / 16).roundToInt() * 16)
            return VideoSize(
                width = align(sourceWidth * scale),
                height = align(sourceHeight * scale),
            )
        }

        /**
         * Produces a 16:9 landscape size, such as 1280 by 720 for longEdge 1280.
         */
        fun initial(longEdge: Int) = fit(longEdge, longEdge * 9 / 16, longEdge)

        /** Fits a viewport, at least MIN_VIEWPORT on each side, within longEdge. */
        fun forViewport(
            width: Int,
            height: Int,
            longEdge: Int,
        ) = fit(
            width.coerceAtLeast(MIN_VIEWPORT),
            height.coerceAtLeast(MIN_VIEWPORT),
            longEdge,
        )
    }
}
