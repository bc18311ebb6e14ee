/*
 * Hosts a Compose slider inside a ComposeView that is appended to the given LinearLayout, and
 * keeps an integer value within 0..maximum in Compose state. When outside code sets progress, the
 * slider redraws but changed is not called. When the user drags, the slider value is rounded to a
 * whole number, and changed is called only if that number differs from the current value. The
 * colors come from a SeekBar that is never shown, with the theme's primary color as a fallback.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsSlider
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

class SharedSliderControl(
    parent: LinearLayout,
    label: String,
    private val maximum: Int,
    start: Int,
    changed: (Int) -> Unit
) {
    /**
     * The start value is clamped, so a start of 12 with a maximum of 10 begins at 10.
     */
    private val state = mutableIntStateOf(start.coerceIn(0, maximum))
    val view = ComposeView(parent.context).apply {
        id = View.generateViewId()
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
    }
    /**
     * The setter clamps like the constructor but never calls changed, so code can set the value
     * without it being reported back as a change.
     */
    var progress: Int
        get() = state.intValue
        set(value) {
            state.intValue = value.coerceIn(0, maximum)
        }

    init {
        // This SeekBar is only read for its tint lists and is never added to a layout.
        val material = SeekBar(view.context)
        val tint = MaterialColors.getColor(parent, R.attr.colorPrimary)
        val active = Color(material.progressTintList?.defaultColor ?: tint)
        val inactive = Color(material.progressBackgroundTintList?.defaultColor ?: tint).copy(alpha = 0.24f)
        view.setContent {
            val report = remember(changed) {
                { value: Float ->
                    val rounded = value.roundToInt().coerceIn(0, maximum)
                    // Positions that round to the same integer, such as 2.6 and 3.4 (both 3),
                    // report only once.
                    if (rounded != state.intValue) {
                        state.intValue = rounded
                        changed(rounded)
                    }
                }
            }
            SettingsSlider(
                label = label,
                value = state.intValue.toFloat(),
                onChange = report,
                range = 0f..maximum.toFloat(),
                steps = (maximum - 1).coerceAtLeast(0),
                active = active,
                inactive = inactive
            )
        }
        // This throws IllegalArgumentException when maximum is 0 or less, before the view is added
        // to parent.
        require(maximum > 0)
        parent.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
}
