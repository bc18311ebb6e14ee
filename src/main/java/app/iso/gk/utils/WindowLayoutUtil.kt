/*
 * Answers window-layout questions for a Context: whether its hosting activity is in multi-window
 * mode, whether the window is wider than tall, and how many grid columns to use. Both window
 * queries first resolve the Activity behind the context. The landscape check prefers real window
 * bounds on API 30+ and otherwise uses the configuration's dp sizes, falling back to the
 * orientation flag when a size is not positive.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build

object WindowLayoutUtil {
    // Unwraps context wrappers until the hosting activity is found.
    private fun activity(context: Context): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            val next = current.baseContext
            // Stops on a wrapper whose base is itself, which would otherwise loop forever.
            if (next === current) break
            current = next
        }
        return current as? Activity
    }

    fun isMultiWindow(context: Context): Boolean = activity(context)?.isInMultiWindowMode == true

    fun multiWindowLandscape(context: Context): Boolean {
        val owner = activity(context)
        return if (Build.VERSION.SDK_INT >= 30 && owner != null) {
            val bounds = owner.windowManager.currentWindowMetrics.bounds
            useLandscapeColumns(bounds.width(), bounds.height(), shouldUseLandscapeColumns(context))
        } else with(context.resources.configuration) {
            useLandscapeColumns(screenWidthDp, screenHeightDp, shouldUseLandscapeColumns(context))
        }
    }

    fun effectiveColumns(
        saved: Int,
        multiWindow: Boolean,
        landscape: Boolean,
        cover: Boolean,
        independent: Int? = null,
        forced: Int? = null
    ): Int = independent ?: forced ?: saved

    fun shouldUseLandscapeColumns(context: Context): Boolean {
        return context.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    }

    fun useLandscapeColumns(width: Int, height: Int, fallback: Boolean): Boolean {
        // A zero or negative size counts as unknown; e.g. 800x600 gives true, while 0x600 uses the
        // fallback.
        return if (width > 0 && height > 0) width > height else fallback
    }

}
