/*
 * Draws a circular checkbox-style toggle for one song and reports taps through a callback, keeping
 * no checked state of its own.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The new value from toggleable is dropped, so the caller must flip checked itself or the badge
 * never changes; clipping first keeps the press ripple inside the circle.
 */
@Composable
fun MusicSongSelection(title: String, checked: Boolean, onToggle: () -> Unit) = Box(
    Modifier
        .width(40.dp)
        .height(48.dp)
        .clip(CircleShape)
        .toggleable(checked, role = Role.Checkbox, onValueChange = { onToggle() })
        .semantics { contentDescription = "Select $title" },
    contentAlignment = Alignment.Center,
) {
    // Centered in the 40 by 48 box, the 24 dp badge leaves 8 dp on each side and 12 dp above and
    // below.
    SelectionBadge(checked, MaterialTheme.colorScheme.primary, Modifier.size(24.dp))
}
