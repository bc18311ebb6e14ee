/*
 * Draws a files action as a compact Compose icon button. Its label, enabled state, icon and tint
 * come from the action. A tap calls performClick on the action's source.
 */
package app.iso.gk.adapter

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.CompactIconAction

@Composable
internal fun SharedFilesActionButton(action: SharedFilesActions.Action, modifier: Modifier) {
    CompactIconAction(
        label = action.label,
        onClick = remember(action) { { action.source.performClick() } },
        modifier = modifier,
        enabled = action.enabled
    ) {
        Icon(
            painter = painterResource(action.icon),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color(action.tint)
        )
    }
}
