/*
 * Draws the text editor's one-row header: a back button, a one-line title, edit-history controls
 * and a primary action button, all on a rounded panel. The entry flag picks the layout. When it is
 * true, undo, redo and reset sit in a dropdown behind a menu button and the action reads Next.
 * When it is false, undo and redo are inline icon buttons beside a labelled reset tile and the
 * action reads Done. Enabled gates every clickable control, history's canUndo and canRedo also
 * gate undo and redo, and the header keeps no state except whether its menu is open.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
@Suppress("LongParameterList")
fun TextEditorHeader(
    entry: Boolean,
    video: Boolean,
    enabled: Boolean,
    history: TextEditorHistory,
    style: TextStyle,
    surface: Color,
    panel: Color,
    accent: Color,
    backIcon: Painter,
    undoIcon: Painter,
    redoIcon: Painter,
    menuIcon: Painter,
    onBack: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onReset: () -> Unit,
    onPrimaryAction: () -> Unit
) {
    // Keyed on entry, so switching between modes throws away the old flag and the menu starts
    // closed.
    var showMenu by remember(entry) { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(panel, RoundedCornerShape(16.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        HeaderButton(
            artwork = backIcon,
            description = "Cancel text",
            contentColor = style.color,
            enabled = enabled,
            onClick = onBack
        )
        // Entry is checked first, so video only matters when entry is false: entry=false,
        // video=true gives "Video text". The weight takes all leftover width, which pushes the
        // buttons to the end, and long titles are cut with an ellipsis.
        BasicText(
            text = if (entry) "Edit text" else if (video) "Video text" else "Photo text",
            modifier = Modifier.weight(1f),
            style = style.copy(fontSize = 18.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        if (entry) {
            Box(contentAlignment = Alignment.TopStart) {
                HeaderButton(
                    artwork = menuIcon,
                    description = "Text editor options",
                    contentColor = style.color,
                    enabled = enabled,
                    onClick = { showMenu = true }
                )
                // The menu is shown only while enabled is also true. It hides if enabled turns
                // false, but this does not clear showMenu.
                DropdownMenu(
                    expanded = showMenu && enabled,
                    onDismissRequest = { showMenu = false }
                ) {
                    // Each item closes the menu first, so the callback runs with the dropdown
                    // already dismissed.
                    DropdownMenuItem(
                        text = { BasicText("Undo last edit") },
                        onClick = {
                            showMenu = false
                            onUndo()
                        },
                        enabled = history.canUndo
                    )
                    DropdownMenuItem(
                        text = { BasicText("Redo edit") },
                        onClick = {
                            showMenu = false
                            onRedo()
                        },
                        enabled = history.canRedo
                    )
                    // Unlike undo and redo, reset has no history check, so it can be chosen
                    // whenever the menu is shown.
                    DropdownMenuItem(
                        text = { BasicText("Reset text edits") },
                        onClick = {
                            showMenu = false
                            onReset()
                        }
                    )
                }
            }
        } else {
            // Both enabled and the history flag must be true, and HeaderButton dims the icon when
            // either is false.
            HeaderButton(
                artwork = undoIcon,
                description = "Undo text edit",
                contentColor = style.color,
                enabled = enabled && history.canUndo,
                onClick = onUndo
            )
            HeaderButton(
                artwork = redoIcon,
                description = "Redo text edit",
                contentColor = style.color,
                enabled = enabled && history.canRedo,
                onClick = onRedo
            )
            // The reset tile is gated only by enabled, not by history. It is 56 dp wide so the
            // caption fits under the glyph, and the semantics block gives it one spoken label as a
            // button.
            Box(
                modifier = Modifier
                    .width(56.dp)
                    .height(48.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(enabled, role = Role.Button, onClick = onReset)
                    .semantics { contentDescription = "Reset text edits" },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Setting lineHeight equal to the 24 sp font size keeps the glyph tight, so it
                    // and the 9 sp caption fit in the 48 dp tile.
                    BasicText("×", style = style.copy(fontSize = 24.sp, lineHeight = 24.sp))
                    BasicText("Reset edits", style = style.copy(fontSize = 9.sp))
                }
            }
        }
        // Both the label and the spoken description switch on entry. The text is drawn in the
        // surface colour on the accent fill, and the tile is not dimmed when disabled.
        Box(
            modifier = Modifier
                .width(64.dp)
                .height(48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(accent)
                .clickable(enabled, role = Role.Button, onClick = onPrimaryAction)
                .semantics { contentDescription = if (entry) "Next: text timing" else "Apply text" },
            contentAlignment = Alignment.Center
        ) {
            BasicText(
                if (entry) "Next" else "Done",
                style = style.copy(color = surface, fontSize = 12.sp)
            )
        }
    }
}

/**
 * Gives the shared look for icon buttons: a 40 by 48 dp touch target, clipped before clickable so
 * the ripple keeps the rounded shape. The spoken label is set on the Box, so the inner Icon passes
 * a null description and is not announced twice.
 */
@Composable
private fun HeaderButton(
    artwork: Painter,
    description: String,
    contentColor: Color,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .width(40.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center
    ) {
        // The tint keeps the caller's colour but drops alpha to 0.35 when disabled, which is the
        // only visual sign the button is inactive.
        Icon(
            painter = artwork,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = contentColor.copy(alpha = if (enabled) 1f else 0.35f)
        )
    }
}
