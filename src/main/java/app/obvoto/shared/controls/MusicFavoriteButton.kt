/*
 * Draws a circular favorite toggle: a color-filled disc with an icon inset inside it, where the
 * whole circle is clickable and announces its favorite state to accessibility services.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * active only picks the spoken label and selected state, and enabled only gates clicks and
 * semantics, so neither changes how the button looks.
 */
@Composable
fun MusicFavoriteButton(
    active: Boolean,
    enabled: Boolean,
    visible: Boolean,
    onClick: () -> Unit,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit
) {
    // Returning before emitting anything means a hidden button takes no layout space.
    if (!visible) return

    // Clipping before clickable keeps the press ripple inside the circle.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(CircleShape)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .semantics(mergeDescendants = true) {
                contentDescription = if (active) "Remove from Favorites" else "Add to Favorites"
                selected = active
                if (!enabled) disabled()
            },
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize follows the outer box's size without affecting how it is measured.
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(8.dp)
                .background(backgroundColor, CircleShape)
        )
        // The 14dp inset is 6dp more than the disc's 8dp, so the icon sits inside the colored
        // circle.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp)
        ) {
            icon()
        }
    }
}
