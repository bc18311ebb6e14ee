/*
 * Draws a row with a minus cell, a centered label and a plus cell for stepping an integer between
 * two bounds. Both cells get the same value, bounds, styling and callback, and each one decides
 * for itself whether it can step. A tap reports only the delta, -1 or +1, through onStep, so the
 * caller has to work out the new value and pass it back in. The plain and equalCells flags set
 * sizes and padding, and whether cells are outlined, filled or bare.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * label is only shown; value is used only to enable or disable the two cells, and nothing here
 * clamps it.
 */
@Composable
fun CenteredStepper(
    label: String,
    value: Int,
    minimum: Int,
    maximum: Int,
    enabled: Boolean,
    description: String,
    labelStyle: TextStyle,
    buttonStyle: TextStyle,
    buttonColor: Color,
    outlineColor: Color,
    equalCells: Boolean = false,
    modifier: Modifier = Modifier,
    plain: Boolean = false,
    onStep: (Int) -> Unit,
) {
    // One shape is shared so the label's fill and both cells' fill or outline have matching
    // corners.
    val cellShape = RoundedCornerShape(12.dp)
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // With equalCells the three children each take weight 1 and split the width evenly;
        // otherwise the side cells are fixed at 48 or 56 dp and the label takes the rest.
        StepperCell("−", -1, value, minimum, maximum, enabled, description, buttonStyle,
            buttonColor, outlineColor, cellShape, plain, equalCells,
            if (equalCells) Modifier.weight(1f) else Modifier.width(if (plain) 48.dp else 56.dp), onStep)
        // The label's spoken text puts the description first, so screen readers hear the
        // quantity's name before its current label.
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = if (plain) 40.dp else 48.dp)
                .semantics { contentDescription = "$description: $label" }
                .then(
                    if (equalCells) {
                        Modifier
                            .padding(vertical = 4.dp)
                            .background(buttonColor, cellShape)
                    } else Modifier
                )
                .padding(horizontal = 4.dp, vertical = if (plain) 0.dp else 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // In equalCells mode the label sits on a buttonColor fill like the buttons, so it uses
            // buttonStyle instead of labelStyle.
            BasicText(
                label,
                style = if (equalCells) buttonStyle else labelStyle,
            )
        }
        StepperCell("+", 1, value, minimum, maximum, enabled, description, buttonStyle,
            buttonColor, outlineColor, cellShape, plain, equalCells,
            if (equalCells) Modifier.weight(1f) else Modifier.width(if (plain) 48.dp else 56.dp), onStep)
    }
}

@Composable
private fun StepperCell(
    text: String,
    delta: Int,
    value: Int,
    minimum: Int,
    maximum: Int,
    enabled: Boolean,
    description: String,
    buttonStyle: TextStyle,
    buttonColor: Color,
    outlineColor: Color,
    shape: Shape,
    plain: Boolean,
    equalCells: Boolean,
    cellModifier: Modifier,
    onStep: (Int) -> Unit,
) {
    // With value 5, minimum 0 and maximum 5, the minus cell can step but the plus cell cannot, and
    // nothing can step when enabled is false.
    val canStep = enabled && if (delta < 0) value > minimum else value < maximum
    val fill = if (equalCells) buttonColor else Color.Transparent
    // Plain cells carry no decoration; equal cells are filled, the rest outlined.
    val decoration = when {
        plain -> Modifier
        equalCells -> Modifier.background(fill, shape)
        else -> Modifier.border(1.dp, outlineColor, shape)
    }
    // The first vertical padding is outside the decoration and click area, which leaves a gap
    // around them; the last one is inside and pads only the symbol.
    Box(
        modifier = cellModifier
            .heightIn(min = if (plain) 40.dp else if (equalCells) 56.dp else 48.dp)
            .padding(vertical = if (plain) 0.dp else 4.dp)
            .then(decoration)
            .semantics { contentDescription = "${if (delta < 0) "Decrease" else "Increase"} $description" }
            .clickable(enabled = canStep, role = Role.Button) { onStep(delta) }
            .padding(vertical = if (plain) 0.dp else 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text,
            // Dim the symbol when stepping further is not possible.
            style = buttonStyle.copy(color = buttonStyle.color.copy(alpha = if (canStep) 1f else 0.38f)),
        )
    }
}
