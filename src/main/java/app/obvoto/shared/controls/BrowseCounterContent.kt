/*
 * Shows a heading above a CenteredStepper whose value is pinned at 0, so the stepper works as a
 * pair of step controls rather than a value display. Each step is passed straight to onStep. The
 * canDecrease and canIncrease flags widen or close the allowed range on each side of that fixed
 * zero.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun BrowseCounterContent(
    title: String,
    label: String,
    description: String,
    headingStyle: TextStyle,
    valueStyle: TextStyle,
    buttonStyle: TextStyle,
    topPadding: Int = 6,
    canDecrease: Boolean = true,
    canIncrease: Boolean = true,
    onStep: (Int) -> Unit
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BasicText(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = topPadding.dp, bottom = 6.dp),
            style = headingStyle
        )
        CenteredStepper(
            label = label,
            value = 0,
            minimum = if (canDecrease) -1 else 0,
            maximum = if (canIncrease) 1 else 0,
            enabled = true,
            description = description,
            labelStyle = valueStyle,
            buttonStyle = buttonStyle,
            buttonColor = Color.Transparent,
            outlineColor = Color.Transparent,
            onStep = onStep
        )
    }
}
