/*
 * Renders a playback-mode control as a bold 12sp text action whose spoken description differs from
 * its visible label. ViewerPlaybackModeButton maps an option's short and accessibility labels onto
 * ViewerTextAction, which chooses between a bare clickable Box in compact mode and a Material
 * TextButton otherwise. Both paths share one semantics modifier, so the description and any
 * selected state apply either way.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun ViewerPlaybackModeButton(
    mode: ViewerPlaybackOption,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
) {
    ViewerTextAction(
        label = mode.shortLabel,
        description = mode.accessibilityLabel,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        compact = compact,
    )
}

@Composable
internal fun ViewerTextAction(
    label: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    compact: Boolean,
    tint: Color = Color.White,
    active: Boolean? = null,
) {
    // Selected is set only when active is non-null, so plain actions report no selection state
    // rather than false.
    val actionModifier = modifier.semantics {
        contentDescription = description
        active?.let { selected = it }
    }
    @Composable
    fun Label() {
        Text(
            text = label,
            color = tint,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    // Compact mode skips TextButton's minimum size and padding, while clickable with Role.Button
    // still announces a button and ignores taps when disabled.
    if (compact) {
        Box(
            actionModifier.clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
            contentAlignment = Alignment.Center,
        ) { Label() }
    } else {
        TextButton(
            onClick = onClick,
            modifier = actionModifier,
            enabled = enabled,
        ) { Label() }
    }
}
