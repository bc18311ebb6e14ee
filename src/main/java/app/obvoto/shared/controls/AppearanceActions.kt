/*
 * Draws the action buttons for appearance settings: a full-width apply button with an optional
 * "Use defaults" action, plus a separate reset-color action. Both public composables take a
 * sheetStyle flag. When it is true, they use taller buttons and send secondary actions through the
 * private outlined helper, so sheet layouts share one bordered style. Otherwise they use plain
 * Material buttons. No state is held here, because callers own every callback.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AppearanceActions(
    applyLabel: String,
    onApply: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onDefaults: (() -> Unit)? = null,
    sheetStyle: Boolean = false,
) {
    // Sheet style sets no gap here because the outlined helper already pads itself 4dp vertically;
    // otherwise items sit 8dp apart.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (sheetStyle) 0.dp else 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The apply button is always shown and only greyed out by enabled; sheet style raises its
        // minimum height to 56dp.
        Button(
            onClick = onApply,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (sheetStyle) Modifier.heightIn(min = 56.dp) else Modifier),
        ) { Text(applyLabel) }
        // A null onDefaults hides the defaults action entirely instead of disabling it.
        onDefaults?.let {
            if (sheetStyle) {
                AppearanceOutlinedAction(label = "Use defaults", onClick = it)
            } else {
                OutlinedButton(onClick = it, modifier = Modifier.fillMaxWidth()) {
                    Text(text = "Use defaults")
                }
            }
        }
    }
}

/**
 * Takes no enabled flag, so the reset action is always clickable.
 */
@Composable
fun AppearanceResetColor(
    onReset: () -> Unit,
    sheetStyle: Boolean = false,
) {
    if (sheetStyle) {
        AppearanceOutlinedAction(label = "Default blue", onClick = onReset)
    } else {
        TextButton(onClick = onReset) {
            Text(text = "Default blue")
        }
    }
}

/**
 * Sheet-style secondary button: full width, at least 48dp tall, with 8dp corners and a 1dp border
 * in the theme outline color.
 */
@Composable
private fun AppearanceOutlinedAction(
    label: String,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
    ) {
        Text(text = label)
    }
}
