/*
 * Builds a page header whose trailing slot holds a compact on/off toggle for the caller's enabled
 * state, optionally preceded by a back action. The header keeps no state of its own: the toggle's
 * change handler is the caller's onEnabled, so the caller must feed the new value back through
 * enabled.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * titleStyle styles both the header title and the toggle row, so the two stay consistent when a
 * caller overrides it.
 */
@Composable
fun EnabledPageHeader(
    title: String,
    enabled: Boolean,
    onEnabled: (Boolean) -> Unit,
    accessibilityLabel: String,
    onBack: () -> Unit,
    backIcon: @Composable () -> Unit,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    showBack: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Read once so that the toggle's active and inactive colours follow the current Material
    // theme.
    val colors = MaterialTheme.colorScheme
    ScreenHeader(
        title = title,
        titleStyle = titleStyle,
        modifier = Modifier.heightIn(min = 56.dp).padding(horizontal = 4.dp),
        0.dp,
        leading = {
            if (showBack) {
                // The back action and its 8.dp spacer are added or left out together, so hiding
                // back leaves no stray gap.
                HeaderAction("Back", onBack, icon = backIcon)
                Spacer(Modifier.width(8.dp))
            }
        },
        trailing = {
            // The title is shown by the header itself, so the toggle row carries no label.
            SettingsToggleRow(
                title = "",
                checked = enabled,
                enabled = true,
                textStyle = titleStyle,
                active = colors.primary,
                onActive = colors.onPrimary,
                inactive = colors.surfaceVariant,
                onInactive = colors.onSurfaceVariant,
                outline = colors.outline,
                minHeight = 48.dp,
                onChange = onEnabled,
                accessibilityLabel = accessibilityLabel,
                compact = true,
            )
            actions()
        },
    )
}
