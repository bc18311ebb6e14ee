/*
 * Renders the two stateless Compose panels of a tool-sync flow: a setup panel with optional
 * bookmark toggles and one button per sync target, and a consent panel offering three choices.
 * Both stack their content in a full-width Column and draw every button through the private
 * ToolSyncAction, so all buttons share one shape, color pair and minimum height. Selection, status
 * and busy state all come from the caller. Each tap is only reported through a callback, so the
 * caller must update its state for the screen to change.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ToolSyncSetupContent(
    explanation: String,
    targets: List<ToolSyncTarget>,
    onTarget: (String) -> Unit,
    onPairDevice: () -> Unit,
    bookmarkSelection: Set<BookmarkSyncChoice>? = null,
    onBookmarkChange: (BookmarkSyncChoice, Boolean) -> Unit = { _, _ -> },
    status: String? = null,
    busy: Boolean = false,
) = Column(
    Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // A null selection hides the whole toggle row, while an empty set still shows every choice
    // unchecked.
    bookmarkSelection?.let { selected ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One tile is drawn per enum entry, in declaration order. weight(1f) splits the row
            // evenly, so with three entries each tile gets a third of the width less the 4dp gaps.
            BookmarkSyncChoice.entries.forEach { choice ->
                val checked = choice in selected
                // Keying on the callback and the choice keeps the same lambda instance across
                // recompositions until either one changes.
                val onValueChange = remember(onBookmarkChange, choice) {
                    { value: Boolean -> onBookmarkChange(choice, value) }
                }
                // Because toggleable sits on the tile, the whole tile is the tap target and is
                // announced as a checkbox. While busy is true, toggling is disabled but the tile
                // still shows its state.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .toggleable(
                            value = checked,
                            enabled = !busy,
                            role = Role.Checkbox,
                            onValueChange = onValueChange,
                        ),
                    shape = RoundedCornerShape(12.dp),
                    color = if (checked) {
                        // Checked tiles switch to the secondary background with onSecondary text,
                        // while the outline border stays the same in both states.
                        MaterialTheme.colorScheme.secondary
                    } else {
                        MaterialTheme.colorScheme.surface
                    },
                    contentColor = if (checked) {
                        MaterialTheme.colorScheme.onSecondary
                    } else {
                        MaterialTheme.colorScheme.primary
                    },
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                ) {
                    Box(Modifier.padding(8.dp), contentAlignment = Alignment.Center) {
                        Text(choice.label, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
    Text(
        explanation,
        Modifier.padding(top = 8.dp, bottom = 12.dp),
    )
    // The pairing button appears only when there are no targets, and unlike the target buttons it
    // ignores busy.
    if (targets.isEmpty()) {
        ToolSyncAction(
            label = "Pair a device",
            onClick = onPairDevice,
        )
    }
    // A polite live region lets screen readers announce each new status without interrupting
    // current speech.
    status?.let { value ->
        Text(value, Modifier.semantics { liveRegion = LiveRegionMode.Polite })
    }
    targets.forEach { target ->
        val onClick = remember(onTarget, target) { { onTarget(target.id) } }
        ToolSyncAction(
            label = target.label,
            onClick = onClick,
            enabled = !busy,
        )
    }
}

@Composable
fun ToolSyncConsentContent(
    explanation: String,
    onAccept: () -> Unit,
    onLater: () -> Unit,
    onDecline: () -> Unit,
) = Column(
    Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    Text(
        explanation,
        Modifier.padding(vertical = 12.dp),
    )
    // The consent buttons take no enabled flag, so they are always tappable.
    ToolSyncAction(
        label = "Accept two-way sync",
        onClick = onAccept,
    )
    ToolSyncAction(
        label = "Later",
        onClick = onLater,
    )
    ToolSyncAction(
        label = "Decline",
        onClick = onDecline,
    )
}

/**
 * Only the container and content colors are overridden, so disabled buttons fall back to the
 * default disabled colors. The 8dp bottom padding spaces the stacked buttons.
 */
@Composable
private fun ToolSyncAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(12.dp)
    val colors = ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.secondary,
        contentColor = MaterialTheme.colorScheme.onSecondary,
    )
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .heightIn(min = 56.dp),
        enabled = enabled,
        shape = shape,
        colors = colors,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
        )
    }
}
