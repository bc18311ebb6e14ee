/*
 * Inserts a native ad slot into the editing progress panel and binds the ad only once the panel is
 * actually on screen. When ads are enabled, the container is added as a weighted child and a
 * global layout listener is attached. On the first layout where the panel is shown with a positive
 * width, that listener binds the ad once and sizes it. `close` detaches the listener, closes the
 * ads and removes the container.
 */
package app.iso.gk.ui.edit

import android.view.Gravity
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.GridNativeAds

internal class EditorProgressAd(
    activity: AppCompatActivity,
    private val progress: LinearLayout,
    placement: AdPlacement,
) {
    private val density = activity.resources.displayMetrics.density
    private val container = FrameLayout(activity).apply {
        isGone = true
        contentDescription = "Editing progress advertisement"
    }
    /**
     * The lambda given to `GridNativeAds` hides the container again.
     */
    private val ads = GridNativeAds(activity, placement) { container.isGone = true }
    private val holder = GridNativeAds.Holder(FrameLayout(activity).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
    })
    /**
     * Set before binding so later layout passes never bind twice.
     */
    private var loaded = false

    // Binds the ad once, as soon as the progress panel is shown and has a width.
    private val listener = ViewTreeObserver.OnGlobalLayoutListener {
        if (!ads.enabled || !progress.isShown || loaded || progress.width <= 0) return@OnGlobalLayoutListener
        loaded = true
        container.isVisible = true
        ads.bind(holder, 0)
        // At density 2 with a 1080 px panel, dp(420) is 840 and 1080 − 64 is 1016, so the ad is
        // 840 px wide; coerceAtLeast keeps it positive when the panel is narrower than 32 dp.
        val advertisementWidth = minOf(dp(420), progress.width - dp(32)).coerceAtLeast(1)
        holder.root.layoutParams = FrameLayout.LayoutParams(
            advertisementWidth,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
        )
    }

    init {
        if (ads.enabled) {
            container.addView(holder.root)
            progress.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            progress.setPadding(dp(16), dp(24), dp(16), dp(16))
            // Puts the ad after the first three children, or last if the panel has fewer.
            val index = minOf(3, progress.childCount)
            progress.addView(
                container,
                index,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                ).apply {
                    topMargin = dp(16)
                    bottomMargin = dp(16)
                },
            )
            progress.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }

    /**
     * Converts dp to pixels, truncating any fraction.
     */
    private fun dp(value: Int) = (value * density).toInt()

    fun close() {
        // Removing a listener from a dead observer throws, hence the liveness check.
        if (progress.viewTreeObserver.isAlive) progress.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        ads.close()
        progress.removeView(container)
    }
}
