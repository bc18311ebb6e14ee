/*
 * Hosts a Compose timeline slider inside a FrameLayout and exposes it to view code as an integer
 * progress from 0 to 1000, with scrub callbacks and an optional loop range. Compose state holds
 * the position, the loop range and a generation counter. Slider gestures set the dragging flag and
 * report through the stored callbacks. cancelTracking bumps the generation to abandon a drag.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.R
import app.obvoto.shared.controls.ViewerTimelineSlider
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

internal class SharedViewerSeekBar(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {
    /**
     * Fraction from 0f to 1f, read by the slider and converted by progress.
     */
    private val position = mutableFloatStateOf(0f)
    private val activeRange = mutableStateOf<ClosedFloatingPointRange<Float>?>(null)
    /**
     * cancelTracking increments this. The slider is rebuilt for each value, and callbacks captured
     * under an older value are ignored.
     */
    private val generation = mutableIntStateOf(0)
    /**
     * True from the first scrub of a gesture until its commit or cancel. While it is true, writes
     * to progress from outside are blocked.
     */
    private var dragging = false
    private var begin: () -> Unit = {}
    private var change: (Int) -> Unit = {}
    private var finish: (Int) -> Unit = {}
    private var cancel: () -> Unit = {}

    /**
     * Rounds the fraction to thousandths, so 0.4567 gives 457.
     */
    var progress: Int
        get() = (position.floatValue * 1000).roundToInt()
        set(value) {
            // Writes are dropped while dragging so playback updates cannot move the thumb under
            // the finger. Out-of-range values are clamped, so 1500 becomes 1f.
            if (!dragging) {
                position.floatValue = value.coerceIn(0, 1000) / 1000f
            }
        }

    init {
        val accent = Color(MaterialColors.getColor(this, R.attr.colorPrimary))
        addView(ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Each generation gets a fresh slider so stale gestures are dropped after cancelTracking().
                val id = generation.intValue
                key(id) {
                    ViewerTimelineSlider(
                        fraction = position.floatValue,
                        onScrub = remember(id) {
                            { value ->
                                if (id == generation.intValue) {
                                    // Only the first scrub of a gesture calls begin, so begin
                                    // always comes before any change.
                                    if (!dragging) {
                                        dragging = true
                                        begin()
                                    }
                                    position.floatValue = value
                                    change(progress)
                                }
                            }
                        },
                        onCommit = remember(id) {
                            {
                                // A commit with no prior scrub, or one after cancelTracking,
                                // reports nothing.
                                if (id == generation.intValue && dragging) {
                                    dragging = false
                                    finish(progress)
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        active = accent,
                        thumbColor = accent,
                        loop = activeRange.value,
                        onCancel = remember(id) {
                            {
                                if (id == generation.intValue) cancelTracking()
                            }
                        },
                    )
                }
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setScrubCallbacks(
        onStart: () -> Unit,
        onChange: (Int) -> Unit,
        onFinish: (Int) -> Unit,
        onCancel: () -> Unit,
    ) {
        begin = onStart
        change = onChange
        finish = onFinish
        cancel = onCancel
    }

    /**
     * The slider's onCancel also calls this. The cancel callback fires only if a drag was active.
     */
    fun cancelTracking() {
        generation.intValue += 1
        if (dragging) {
            dragging = false
            cancel()
        }
    }

    fun showLoop(start: Long?, end: Long?, duration: Long) {
        // Converts the bounds to fractions of duration, so 2000..5000 of 10000 gives 0.2..0.5. An
        // end past duration clamps to 1f. A missing or empty range, or a non-positive duration,
        // clears the loop.
        activeRange.value = if (start != null && end != null && end > start && duration > 0L) {
            start.toFloat().div(duration).coerceIn(0f, 1f)..end.toFloat().div(duration).coerceIn(0f, 1f)
        } else {
            null
        }
    }
}
