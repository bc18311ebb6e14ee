/*
 * Lays out shortcuts in one full-width row, with weight 1 giving each an equal width share. Each
 * entry is drawn by IconActionContent as a clickable button that passes its position to onSelect
 * and carries a merged accessibility description.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun BrowseShortcutRow(
    items: List<BrowseShortcut>,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    onSelect: (Int) -> Unit,
    icon: @Composable (index: Int, Modifier) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
        // remember, keyed on onSelect and index, keeps the same click lambda across recompositions
        // until either changes. The icon slot gets this index plus the modifier passed in.
        items.forEachIndexed { index, shortcut ->
            IconActionContent(
                label = shortcut.title,
                style = titleStyle,
                modifier = Modifier.weight(1f).clickable(role = Role.Button, onClick = remember(onSelect, index) { { onSelect(index) } })
                    .semantics(mergeDescendants = true) {
                        // A blank detail leaves only the title. Otherwise "Music" with "12 albums"
                        // reads "Music, 12 albums".
                        contentDescription = if (shortcut.detail.isBlank()) shortcut.title else "${shortcut.title}, ${shortcut.detail}"
                    },
                detail = shortcut.detail,
                detailStyle = detailStyle,
                icon = { iconModifier -> icon(index, iconModifier) },
            )
        }
    }
}
