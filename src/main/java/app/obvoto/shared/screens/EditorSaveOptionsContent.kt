/*
 * Draws a scrollable save panel where the user picks between overwriting the original file and
 * saving a copy, and sees where a copy will go. All state is held by the caller. The overwrite
 * flag comes in as a parameter, and each tap is passed back through a callback. The only state
 * kept here is the scroll position. The overwrite flag chooses which of the two EditorSaveChoice
 * cards looks selected, which lower section appears and what the save button says.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * allowOverwrite only disables the Overwrite card and does not change overwrite, so the caller is
 * the one that keeps the two values consistent.
 */
@Composable
fun EditorSaveOptionsContent(
    name: String?,
    destinationPath: String,
    overwrite: Boolean,
    allowOverwrite: Boolean,
    overwriteIcon: Painter,
    copyIcon: Painter,
    folderIcon: Painter,
    closeIcon: Painter,
    onSelectOverwrite: (Boolean) -> Unit,
    onResetDestination: (() -> Unit)?,
    onChooseDestination: (() -> Unit)?,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme

    // verticalScroll lets the whole column scroll when it is taller than the space it gets, such
    // as on a short screen or with a large font scale.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 22.dp, end = 22.dp, top = 12.dp, bottom = 20.dp),
    ) {
        // An empty 34 by 4 dp surface with 2 dp rounded corners and onSurface at 35% alpha,
        // centred as a small handle bar; it has no click handling.
        Surface(
            modifier = Modifier.align(Alignment.CenterHorizontally).size(width = 34.dp, height = 4.dp),
            shape = RoundedCornerShape(2.dp),
            color = colors.onSurface.copy(alpha = 0.35f),
        ) {}
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all leftover width, which pushes the close button to the
            // end of the row.
            Text(text = "Save edit", fontSize = 22.sp, modifier = Modifier.weight(1f))
            // The close icon and the Cancel button both call onDismiss, so both ways out act the
            // same.
            IconButton(onClick = onDismiss) { Icon(closeIcon, "Close save sheet") }
        }
        // isNullOrBlank hides null, empty and whitespace-only names; inside the branch, name is
        // smart-cast to non-null.
        if (!name.isNullOrBlank()) {
            Text(
                text = name,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 20.dp),
            )
        }
        // selectableGroup marks the two cards as one single-choice group for accessibility, and
        // each card's weight(1f) gives both the same width.
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            EditorSaveChoice(
                title = "Overwrite",
                description = "Replace original",
                icon = overwriteIcon,
                selected = overwrite,
                enabled = allowOverwrite,
                modifier = Modifier.weight(1f),
                onSelect = { onSelectOverwrite(true) },
            )
            // This card is always enabled, so the user can always switch to saving a copy even
            // when overwrite is not allowed.
            EditorSaveChoice(
                title = "Save a copy",
                description = "Keep original",
                icon = copyIcon,
                selected = !overwrite,
                enabled = true,
                modifier = Modifier.weight(1f),
                onSelect = { onSelectOverwrite(false) },
            )
        }
        if (overwrite) {
            Text(
                text = "The edited file replaces the original in its current folder.",
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
            )
        } else {
            Text(text = "SAVE TO", fontSize = 12.sp, modifier = Modifier.padding(top = 22.dp))
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(folderIcon, null, modifier = Modifier.size(24.dp), tint = colors.primary)
                Column(modifier = Modifier.weight(1f)) {
                    // Shows only the last folder name: "/sdcard/Pictures/Edits/" loses the
                    // trailing slash to become "/sdcard/Pictures/Edits", then yields "Edits". A
                    // path with no slash shows whole, and "/" or "" shows an empty line.
                    Text(
                        text = destinationPath.trimEnd('/').substringAfterLast('/'),
                        fontSize = 14.sp,
                    )
                    Text(text = destinationPath, fontSize = 12.sp)
                }
            }
            // The Reset and Choose folder buttons appear only when both callbacks are non-null; if
            // just one is given, neither button is shown.
            if (onResetDestination != null && onChooseDestination != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // heightIn(min = 48.dp) keeps each button at least 48 dp tall so it is easy to
                    // tap.
                    OutlinedButton(
                        onClick = onResetDestination,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("Reset") }
                    OutlinedButton(
                        onClick = onChooseDestination,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    ) {
                        Icon(folderIcon, null, modifier = Modifier.padding(end = 8.dp).size(20.dp))
                        Text("Choose folder")
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) { Text("Cancel") }
            // The save button fills the width left after Cancel, and its label follows the
            // overwrite flag.
            Button(onClick = onSave, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) {
                Text(
                    text = if (overwrite) "Overwrite original" else "Save copy",
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Draws one option card that acts as a radio button. selectable with Role.RadioButton reports the
 * selected state to accessibility services, and a tap calls onSelect only while enabled is true.
 * The caller's modifier is applied before selectable.
 */
@Composable
private fun EditorSaveChoice(
    title: String,
    description: String,
    icon: Painter,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onSelect: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Selected cards use primary for the icon and text and others use onSurface. A disabled card
    // drops this to 38% alpha, so a disabled but selected card shows primary at 0.38.
    val iconColor = if (selected) colors.primary else colors.onSurface
    val rowColor = if (enabled) iconColor else iconColor.copy(alpha = 0.38f)

    Surface(
        modifier = modifier.selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = onSelect,
        ),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) lerp(colors.surface, colors.primary, 0.16f) else colors.surface,
        border = BorderStroke(
            width = if (selected) 1.dp else 1.dp,
            color = if (selected) colors.primary else colors.onSurface.copy(
                alpha = if (enabled) 0.35f else 0.16f,
            ),
        ),
    ) {
        // The 104 dp minimum height keeps the cards at least the same height, since the row aligns
        // them to the top.
        Box(
            modifier = Modifier.heightIn(min = 104.dp).padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The icon has no content description because the title text below it already
                // names the option.
                Icon(icon, null, modifier = Modifier.size(24.dp), tint = rowColor)
                Text(
                    text = title,
                    color = rowColor,
                    textAlign = TextAlign.Center,
                    fontSize = 14.sp,
                )
                Text(
                    text = description,
                    color = rowColor,
                    textAlign = TextAlign.Center,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
