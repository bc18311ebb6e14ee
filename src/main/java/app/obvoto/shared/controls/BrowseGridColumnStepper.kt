/*
 * Material-themed column stepper that styles CenteredStepper from the current color scheme and
 * typography. Its value runs from -1 up to maximum, where -1 stands for a list layout.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BrowseGridColumnStepper(
    columns: Int,
    maximum: Int,
    enabled: Boolean = true,
    onStep: (Int) -> Unit
) {
    val colors = MaterialTheme.colorScheme
    CenteredStepper(
        label = if (columns == -1) "List" else columns.toString(),
        value = columns,
        minimum = -1,
        maximum = maximum,
        enabled = enabled,
        description = "grid columns",
        labelStyle = MaterialTheme.typography.labelLarge.copy(color = colors.onSurface),
        buttonStyle = MaterialTheme.typography.headlineSmall.copy(color = colors.primary),
        buttonColor = colors.surfaceVariant,
        outlineColor = colors.outline,
        modifier = Modifier.width(136.dp),
        onStep = onStep
    )
}
