/*
 * Hosts the shared settings radio group in a ComposeView, styled after an unattached themed
 * RadioButton's text color, size, typeface and button tint. The selected index lives in one
 * snapshot state that the composition reads, so a tap or a write to the selected property both
 * redraw the group. Only taps reach onSelected.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.View
import android.widget.RadioButton
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsRadioGroup
import com.google.android.material.color.MaterialColors

class SharedRadioChoices(
    context: Context,
    labels: List<String>,
    onSelected: (Int) -> Unit,
) {
    /**
     * Starts at -1, which is no valid label index, until a tap or the selected property sets it.
     */
    private val state = mutableIntStateOf(-1)

    val view: ComposeView = ComposeView(context).apply {
        id = View.generateViewId()
        val reference = RadioButton(context)
        val primary = MaterialColors.getColor(this, R.attr.colorPrimary)
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
        )
        setContent {
            val selected = state.intValue
            // Stores the index first so the group redraws with the new choice, then reports it.
            // Keyed on this instance and onSelected so recompositions reuse one lambda.
            val select = remember(this@SharedRadioChoices, onSelected) {
                { index: Int ->
                    state.intValue = index
                    onSelected(index)
                }
            }
            val density = LocalDensity.current
            SettingsRadioGroup(
                labels = labels,
                selected = selected,
                onSelect = select,
                style =
                    androidx.compose.ui.text.TextStyle(
                        color = Color(reference.currentTextColor),
                        fontSize = with(density) { reference.textSize.toSp() },
                        fontFamily = FontFamily(reference.typeface),
                    ),
                active =
                    Color(
                        reference.buttonTintList?.getColorForState(
                            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked),
                            primary,
                        ) ?: primary,
                    ),
                outline = Color(
                    reference.buttonTintList?.defaultColor ?: reference.currentTextColor,
                ),
            )
        }
    }

    /**
     * Writing here updates the group without calling onSelected.
     */
    var selected: Int
        get() = state.intValue
        set(value) {
            state.intValue = value
        }
}
