package app.iso.gk.utils

import kotlin.math.abs

/** Keeps the requested lift finite and between zero and the space left above the dock. */
object DockLift {
    /**
     * NaN and infinities become 0; height 1000, bottom 50, dock 100, top 30 allows at most 820.
     */
    fun clamp(requested: Float, height: Int, bottom: Int, dockHeight: Int, top: Int): Int =
        (requested.takeIf { abs(it) <= Float.MAX_VALUE } ?: 0f)
            .coerceIn(0f, maxOf(height - bottom - dockHeight - top, 0).toFloat()).toInt()
}
