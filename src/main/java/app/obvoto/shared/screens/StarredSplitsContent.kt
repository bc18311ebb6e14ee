/*
 * Renders a generic list of starred splits, each pairing a left and a right item, with an optional
 * save action at the top. Callers supply the entries plus callbacks that derive the two display
 * names, draw each side's thumbnail, open an entry and remove one. StarredSplitsContent lays out
 * the header, the empty state and one row per entry, and delegates each side's thumbnail-and-name
 * line to StarredSplitPreview. The composables keep no state of their own, so the list reflects
 * whatever entries are passed on each recomposition.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsActionRow

/**
 * The names callback's first value is shown as the left side and its second as the right.
 * thumbnail is called once per side and receives a ready-made modifier, which it has to apply
 * itself to get the fixed size and clipping.
 */
@Composable
fun <T> StarredSplitsContent(
    entries: List<T>,
    names: (T) -> Pair<String, String>,
    onOpen: (T) -> Unit,
    onRemove: (T) -> Unit,
    thumbnail: @Composable (entry: T, side: StarredSplitSide, modifier: Modifier) -> Unit,
    removeIcon: @Composable () -> Unit,
    onSave: (() -> Unit)? = null,
    saveEnabled: Boolean = true
) {
    // One faint divider colour at 12% alpha is shared by the save row and the line under each
    // entry.
    val colors = MaterialTheme.colorScheme; val divider = colors.onSurfaceVariant.copy(alpha = .12f)
    Column(modifier = Modifier.fillMaxWidth()) {
        // The save row is drawn only when onSave is non-null; saveEnabled is passed through to it.
        onSave?.let { SettingsActionRow("Star current split", "Save both media items and the panel layout", MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface), MaterialTheme.typography.bodySmall.copy(color = colors.onSurfaceVariant), colors.onSurfaceVariant, divider, saveEnabled, onClick = onSave) }
        // The count comes from the list size, so three entries read "STARRED SPLITS · 3".
        Text("STARRED SPLITS · ${entries.size}", color = colors.primary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 24.dp, bottom = 8.dp))
        // The empty-state hint is shown only for an empty list; forEach then draws nothing.
        if (entries.isEmpty()) Column(modifier = Modifier.padding(8.dp)) { Text("No starred items yet", style = MaterialTheme.typography.bodyLarge); Text("Open media in both panels, then star the split.", style = MaterialTheme.typography.bodySmall) }
        entries.forEach { entry ->
            val (left, right) = names(entry); val label = "$left / $right"
            Row(modifier = Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the open area fill the width left beside the 48dp remove button,
                // and its description joins both names, such as "Open starred split: A / B".
                Row(modifier = Modifier.weight(1f).clickable(role = Role.Button) { onOpen(entry) }.semantics { contentDescription = "Open starred split: $label" }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) { StarredSplitPreview(left, StarredSplitSide.Left) { thumbnail(entry, StarredSplitSide.Left, it) }; StarredSplitPreview(right, StarredSplitSide.Right) { thumbnail(entry, StarredSplitSide.Right, it) } }
                    // The chevron is decorative, so its semantics are cleared and screen readers
                    // hear only the row description.
                    Text("›", fontSize = 24.sp, modifier = Modifier.padding(start = 8.dp).clearAndSetSemantics { })
                }
                IconButton({ onRemove(entry) }, Modifier.size(48.dp).semantics { contentDescription = "Remove starred split: $label" }, content = removeIcon)
            }
            HorizontalDivider(color = divider)
        }
    }
}

@Composable
private fun StarredSplitPreview(name: String, side: StarredSplitSide, thumbnail: @Composable (Modifier) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The thumbnail is hidden from accessibility and clipped so that oversized drawing stays
        // inside the 56dp box.
        thumbnail(Modifier.size(56.dp).clipToBounds().clearAndSetSemantics {})
        Spacer(Modifier.width(12.dp))
        // Long names are cut to two lines with an ellipsis.
        Column(modifier = Modifier.weight(1f)) { Text(side.label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall); Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge) }
    }
}
