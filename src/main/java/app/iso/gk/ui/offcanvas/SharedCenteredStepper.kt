/*
 * Builds a Compose stepper whose text and colors copy an existing TextView and MaterialButton, and
 * appends it to a LinearLayout. add wraps Content in a full-width ComposeView. Content keeps its
 * own copy of the value, taken from read, and on each step clamps the new value, passes it to
 * change, then reads the value back.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.CenteredStepper
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/** Adds a Compose centered stepper, styled after existing views, to a linear layout. */
object SharedCenteredStepper {
    fun add(parent: LinearLayout, read: () -> Int, minimum: Int, maximum: Int, description: String, label: (Int) -> String, button: MaterialButton, equalCells: Boolean = false, enabled: Boolean = true, change: (Int) -> Unit) {
        parent.addView(
            ComposeView(parent.context).apply {
                id = View.generateViewId()
                // The composition is disposed when the view leaves the window, so the stepper does
                // not keep running after it is removed.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent { Content(parent, read, minimum, maximum, description, label, button, equalCells, enabled, change) }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
    }

    @Composable
    fun Content(parent: android.view.View, read: () -> Int, minimum: Int, maximum: Int, description: String, label: (Int) -> String, button: MaterialButton, equalCells: Boolean = false, enabled: Boolean = true, change: (Int) -> Unit) {
        // Plain text view used only as a source for the default text style.
        val reference = remember(parent) { TextView(parent.context) }
        // Remembered without a key, so read runs only on first composition; changes made elsewhere
        // show only after the next step.
        val value = remember { mutableIntStateOf(read()) }
        CenteredStepper(
            label(value.intValue),
            value.intValue,
            minimum,
            maximum,
            enabled,
            description,
            reference.contentStyle(),
            button.contentStyle(),
            Color(button.backgroundTintList?.defaultColor ?: 0),
            MaterialColors.getColor(parent, R.attr.colorOutline).let(::Color),
            equalCells,
        ) { delta ->
            val current = read()
            // With minimum 0 and maximum 10, current 10 and delta +1 give 10, which equals
            // current, so change is skipped.
            val next = (current + delta).coerceIn(minimum, maximum)
            // A disabled stepper never calls change, but the value below is still read again.
            if (enabled && next != current) change(next)
            // Reads back instead of using next, so if change adjusts or refuses the value the
            // label shows the stored result.
            value.intValue = read()
        }
    }

    /**
     * Converts the view's pixel text size to sp using the current density, so the Compose text
     * matches the view's size.
     */
    @Composable
    private fun TextView.contentStyle() = TextStyle(Color(currentTextColor), LocalDensity.current.run { textSize.toSp() }, fontFamily = FontFamily(typeface))
}
