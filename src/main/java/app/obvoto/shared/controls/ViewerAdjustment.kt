/*
 * Renders one titled settings control: a title line, a SettingsSlider and a reset button stacked
 * top to bottom. It keeps no state of its own, so the caller holds value and updates it from
 * onChange, while onReset runs whichever reset button is shown. filledReset picks between a
 * filled, caller-coloured button and a plain text button.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * buttonStyle defaults to style and resetDisplayLabel to resetLabel, so the filled button's text
 * matches the title styling and its spoken description unless the caller overrides them.
 */
@Composable
fun ViewerAdjustment(
    title: String,
    label: String,
    value: Float,
    onChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    resetLabel: String,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
    steps: Int = 0,
    style: TextStyle = LocalTextStyle.current,
    active: Color = MaterialTheme.colorScheme.primary,
    inactive: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.24f),
    filledReset: Boolean = false,
    buttonColor: Color = MaterialTheme.colorScheme.secondaryContainer,
    buttonTextColor: Color = MaterialTheme.colorScheme.onSecondaryContainer,
    buttonStyle: TextStyle = style,
    resetDisplayLabel: String = resetLabel,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(text = title, style = style)
        SettingsSlider(
            label = label,
            value = value,
            onChange = onChange,
            range = range,
            steps = steps,
            active = active,
            inactive = inactive,
        )
        if (filledReset) {
            // The semantics modifier sets contentDescription to resetLabel while the visible text
            // is resetDisplayLabel, so a screen reader announces resetLabel even when the
            // displayed wording differs.
            Button(
                onClick = onReset,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp)
                    .heightIn(min = 36.dp)
                    .semantics(mergeDescendants = false) { contentDescription = resetLabel },
                shape = RoundedCornerShape(2.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = buttonColor,
                    contentColor = buttonTextColor,
                ),
            ) {
                // The colour is copied into the style because BasicText draws with its style's
                // colour rather than the button's content colour.
                BasicText(text = resetDisplayLabel, style = buttonStyle.copy(color = buttonTextColor))
            }
        } else {
            // This branch shows resetLabel and ignores resetDisplayLabel, buttonStyle and both
            // button colours.
            TextButton(onClick = onReset) { Text(resetLabel) }
        }
    }
}
