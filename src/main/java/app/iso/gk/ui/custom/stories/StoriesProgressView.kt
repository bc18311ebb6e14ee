package app.iso.gk.ui.custom.stories

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar

/**
 * A row of segment bars, one per item of a story. The running segment fills over its item's
 * duration; when it is full the listener hears onNext, or onComplete after the last segment.
 */
class StoriesProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    interface StoriesListener {
        fun onNext()
        fun onPrev()
        fun onComplete()
    }

    var listener: StoriesListener? = null
    var current = -1
        private set
    private val bars = mutableListOf<ProgressBar>()
    private var durations = LongArray(0)
    private var animator: ValueAnimator? = null

    init {
        orientation = HORIZONTAL
    }

    /** One segment per duration, in milliseconds. */
    fun setStoriesCountWithDurations(durations: LongArray) {
        destroy()
        removeAllViews()
        bars.clear()
        this.durations = durations
        val gap = (2 * resources.displayMetrics.density).toInt()
        repeat(durations.size) {
            val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
            bars += bar
            addView(bar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = gap; marginEnd = gap })
        }
    }

    /** Starts at [index]: earlier segments show full, later ones empty. */
    fun startStories(index: Int = 0) {
        if (index !in bars.indices) return
        animator?.let { it.removeAllListeners(); it.cancel() }
        current = index
        bars.forEachIndexed { i, bar -> bar.progress = if (i < index) 1000 else 0 }
        val bar = bars[index]
        animator = ValueAnimator.ofInt(0, 1000).apply {
            duration = durations[index].coerceAtLeast(1L)
            interpolator = LinearInterpolator()
            addUpdateListener { bar.progress = it.animatedValue as Int }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (current + 1 < bars.size) listener?.onNext() else listener?.onComplete()
                }
            })
            start()
        }
    }

    /** Completes the running segment now. */
    fun skip() {
        animator?.end()
    }

    /** Restarts the previous segment, or reports onPrev from the first one. */
    fun reverse() {
        if (current <= 0) {
            listener?.onPrev()
            return
        }
        startStories(current - 1)
    }

    fun pause() {
        animator?.pause()
    }

    fun resume() {
        animator?.resume()
    }

    fun destroy() {
        animator?.let { it.removeAllListeners(); it.cancel() }
        animator = null
    }
}
