/*
 * Adds a stepper row to a grouped menu for an integer setting. By default this is the sync
 * interval, limited to 0..24 and labelled by SyncSchedule::label. Colors and typefaces are copied
 * from a throwaway TextView and a menu shortcut button, so the Compose stepper matches the
 * view-based rows. The caller owns the stored value through read and change, and each step is
 * computed from read() rather than from the displayed number.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import app.iso.gk.sync.SyncSchedule
import app.obvoto.shared.controls.IntervalStepper
import kotlin.ranges.coerceIn

object SyncScheduleControls {
    fun add(
        menu: GroupedMenuUi,
        read: () -> Int,
        enabled: Boolean = true,
        minValue: Int = 0,
        maxValue: Int = 24,
        label: (Int) -> String = SyncSchedule::label,
        description: String = "sync interval",
        change: (Int) -> Unit,
    ) {
        val c = menu.column.context
        val textReference = TextView(c).also { it.textSize = 16f }
        // This button is only used to copy its text color, typeface and background tint, and its
        // click action does nothing.
        val buttonReference = menu.shortcutButton("+") {}
        val labelStyle = TextStyle(
            color = Color(textReference.currentTextColor),
            fontSize = 16.sp,
            fontFamily = FontFamily(textReference.typeface),
        )
        val buttonStyle = labelStyle.copy(
            color = Color(buttonReference.currentTextColor),
            fontFamily = FontFamily(buttonReference.typeface),
        )
        // checkNotNull throws IllegalStateException if the button has no background tint list.
        // defaultColor is the tint for the default state.
        val buttonBackground = Color(checkNotNull(buttonReference.backgroundTintList).defaultColor)
        menu.column.addView(
            ComposeView(c).apply {
                // A freshly generated id keeps this view from sharing an id with another view.
                id = View.generateViewId()
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    // Seeded once from read(); afterwards refreshed only through onStep.
                    var value by remember { mutableIntStateOf(read()) }
                    // A step is clamped before change runs, so from 23 a +2 step with max 24
                    // passes 24. The label always comes from the current value.
                    IntervalStepper(
                        label = label(value),
                        value = value,
                        minValue = minValue,
                        maxValue = maxValue,
                        enabled = enabled,
                        decreaseDescription = "Decrease $description",
                        increaseDescription = "Increase $description",
                        labelStyle = labelStyle,
                        buttonStyle = buttonStyle,
                        buttonColor = buttonBackground,
                        onStep = remember(change, read, minValue, maxValue) {
                            // Shows the value as stored after the change, not the requested one
                            { delta -> change((read() + delta).coerceIn(minValue, maxValue)); value = read() }
                        },
                    )
                }
            },
            LinearLayout.LayoutParams(-1, -2),
        )
    }

}
