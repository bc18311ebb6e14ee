/*
 * A text view shows a dismiss label driven by a remaining-time supplier, polling it every 250 ms
 * while attached and fading between label changes. Calling countdown sets the supplier and
 * restarts the elapsed clock. Attaching resumes polling, and detaching stops it.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.SystemClock

import androidx.appcompat.widget.AppCompatTextView

class CountdownCloseView(context: Context) : AppCompatTextView(context) {
    private var remaining: (() -> Long)? = null
    private var started = 0L
    private var label = "×"
    private val tick = object : Runnable {
        override fun run() {
            if (!isAttachedToWindow) return
            val time = remaining?.invoke() ?: return
            updateLabel(CountdownCloseLabel.text(SystemClock.uptimeMillis() - started, time))
            // Polling stops once the supplier reports zero or less, and a later countdown call
            // restarts it.
            if (time > 0L) postDelayed(this, 250L)
        }
    }

    init {
        tag = "banner.dismiss"
        text = label
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_NONE
    }

    fun countdown(time: () -> Long) {
        remaining = time
        started = SystemClock.uptimeMillis()
        removeCallbacks(tick)
        if (isAttachedToWindow) tick.run()
    }

    private fun updateLabel(next: String) {
        // Skipping identical labels keeps each tick from restarting the fade.
        if (next == label) return
        label = next
        animate().cancel()
        animate().alpha(0.20f).setDuration(90L).withEndAction {
            text = label
            animate().alpha(1f).setDuration(90L).start()
        }.start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        tick.run()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        animate().cancel()
        // Restores full opacity in case a fade was cancelled partway through.
        alpha = 1f
        super.onDetachedFromWindow()
    }
}
