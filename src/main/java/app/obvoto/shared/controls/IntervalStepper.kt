/*
 * Draws a labeled row with a minus and a plus button that report a step of -1 or +1 through
 * onStep. The caller owns the value and passes the updated one back on recomposition. Each button
 * is active only when the row is enabled and the value has not reached the bound on that button's
 * side. An inactive button stays visible but dimmed and ignores taps. Screen readers hear each
 * button's description instead of its symbol.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * The stepper never changes value itself; onStep receives only the delta. If value equals both
 * minValue and maxValue, both buttons are inactive.
 */
@Composable
fun IntervalStepper(
    label: String,
    value: Int,
    minValue: Int,
    maxValue: Int,
    enabled: Boolean,
    decreaseDescription: String,
    increaseDescription: String,
    labelStyle: TextStyle,
    buttonStyle: TextStyle,
    buttonColor: Color,
    modifier: Modifier = Modifier,
    onStep: (Int) -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all width left after the two 56dp buttons and the 8dp spacer,
        // which pushes the buttons to the end of the row.
        BasicText(
            text = label,
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
            style = labelStyle,
        )

        // For example, with value 1 and minValue 1, the check 1 > 1 is false, so minus is disabled
        // while plus stays active as long as 1 < maxValue.
        step(
            symbol = "−",
            description = decreaseDescription,
            delta = -1,
            active = enabled && value > minValue,
            onStep = onStep,
            buttonColor = buttonColor,
            buttonStyle = buttonStyle,
        )

        Spacer(modifier = Modifier.width(8.dp))

        step(
            symbol = "+",
            description = increaseDescription,
            delta = 1,
            active = enabled && value < maxValue,
            onStep = onStep,
            buttonColor = buttonColor,
            buttonStyle = buttonStyle,
        )
    }
}

/**
 * The outer box is the touch target, at least 56 by 48dp, while the inner box draws a smaller pill
 * of at least 36dp height.
 */
@Composable
private fun step(
    symbol: String,
    description: String,
    delta: Int,
    active: Boolean,
    onStep: (Int) -> Unit,
    buttonColor: Color,
    buttonStyle: TextStyle,
) {
    // The description and Role.Button sit on this clickable box. When inactive, clickable keeps
    // the box in place but drops taps.
    Box(
        modifier = Modifier
            .width(56.dp)
            .heightIn(min = 48.dp)
            .semantics { contentDescription = description }
            .clickable(enabled = active, role = Role.Button) { onStep(delta) },
        contentAlignment = Alignment.Center,
    ) {
        // Both the pill background and the symbol drop to alpha 0.38 when inactive, so the whole
        // button dims together.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 36.dp)
                .background(
                    color = if (active) buttonColor else buttonColor.copy(alpha = 0.38f),
                    shape = RoundedCornerShape(12.dp),
                )
                .padding(vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The symbol is hidden from accessibility; the outer box carries the description.
            BasicText(
                text = symbol,
                style = buttonStyle.copy(
                    color = if (active) buttonStyle.color else buttonStyle.color.copy(alpha = 0.38f),
                ),
                modifier = Modifier.clearAndSetSemantics { },
            )
        }
    }
}
