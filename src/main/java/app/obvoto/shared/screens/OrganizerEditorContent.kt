/*
 * Renders a stateless editor for one organizer rule as a vertical stack of rounded cards. Every
 * value comes from OrganizerEditorState, and every user action is reported through the caller's
 * callbacks; the screen never changes the state itself. The cards run in order: source with
 * exclusions, filename match, destination, the fixed name-conflict note, and existing-file
 * handling. Arrow glyphs and spacers separate the cards. The private helpers label, card, toggle,
 * action and folderSection keep padding, font sizes and theme colors uniform across those cards.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.SettingsToggleRow

/** Editor content for an organizer rule: source, filename match, destination and existing-file handling. */
@Composable
fun OrganizerEditorContent(
    state: OrganizerEditorState,
    onSource: () -> Unit,
    onDestination: () -> Unit,
    onExclude: () -> Unit,
    onRemoveExclusion: (String) -> Unit,
    onKeyword: (String) -> Unit,
    onAllFiles: (Boolean) -> Unit,
    onRecursive: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    toggleStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    onIncludeExisting: (Boolean) -> Unit = {},
) {
    // Reads the color scheme once and passes it down, so card, toggle and action all use the same
    // theme colors.
    val colors = MaterialTheme.colorScheme
    Column(modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        card(colors) {
            folderSection("From", "Source folder", state.source, "Choose source folder", onSource, textStyle, colors)
            toggle(toggleStyle, colors, "Include subfolders", state.recursive, onRecursive)
            label(textStyle, "Also check folders inside this source.")
            action(textStyle, colors, "Exclude folders", onClick = onExclude)
            label(textStyle, "Excluded folders and everything inside them stay untouched. The destination is automatically excluded.")
            // Each exclusion becomes a row with its label and a Remove button. The callback gets
            // entry.id rather than the label, so removal is keyed by id even when two labels read
            // the same.
            state.exclusions.forEach { entry ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(entry.label, Modifier.weight(1f), style = textStyle)
                    // The accessibility description includes the entry's label, so screen readers
                    // can tell the Remove buttons apart.
                    action(textStyle, colors, "Remove", "Remove exclusion ${entry.label}") { onRemoveExclusion(entry.id) }
                }
            }
        }
        // A centered 24sp arrow links the source card to the match card. The same arrow appears
        // again before the destination card.
        Text("↓", Modifier.align(Alignment.CenterHorizontally).padding(vertical = 6.dp), style = textStyle.copy(fontSize = 24.sp))
        card(colors) {
            label(textStyle, "Match", 13)
            label(textStyle, "Filename contains", 20)
            toggle(toggleStyle, colors, "All files", state.allFiles, onAllFiles)
            label(textStyle, "Move every file type without a filename filter. Name conflicts still ask you what to do.")
            // The field is disabled while All files is on, but it still shows state.keyword.
            // Switching All files back off therefore brings back the earlier keyword unchanged.
            TextField(
                value = state.keyword,
                onValueChange = onKeyword,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Filename keyword" },
                enabled = !state.allFiles,
                textStyle = textStyle,
                label = { Text("Keyword, for example SHARE", style = textStyle) },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = textStyle.color,
                    unfocusedTextColor = textStyle.color,
                    focusedContainerColor = colors.surfaceVariant.copy(alpha = .3f),
                    unfocusedContainerColor = colors.surfaceVariant.copy(alpha = .3f),
                    disabledContainerColor = colors.surfaceVariant.copy(alpha = .15f),
                ),
            )
            label(textStyle, "Matches anywhere in the filename. Ignores capital letters.")
            label(textStyle, "Example: SHARE matches IMG_SHARE_001.jpg", 12)
        }
        Text("↓", Modifier.align(Alignment.CenterHorizontally).padding(vertical = 6.dp), style = textStyle.copy(fontSize = 24.sp))
        card(colors) { folderSection("To", "Destination folder", state.destination, "Choose destination folder", onDestination, textStyle, colors) }
        Spacer(Modifier.height(12.dp))
        card(colors) {
            label(textStyle, "Same name? Ask me", 16)
            label(textStyle, "Choose what to do when a filename already exists, just like a manual move. Files stay untouched until you decide.")
        }
        Spacer(Modifier.height(12.dp))
        card(colors) {
            // A null includeExisting means no toggle is offered; a fixed note about new arrivals
            // is shown instead. A non-null value shows a toggle bound to onIncludeExisting, whose
            // default callback does nothing.
            if (state.includeExisting != null) {
                toggle(toggleStyle, colors, "Include existing files", state.includeExisting, onIncludeExisting)
            } else {
                label(textStyle, "Only new arrivals", 16)
                label(textStyle, "Use Run matching now on Auto-organize to include existing files. The destination folder and its subfolders are excluded.")
            }
        }
    }
}

/**
 * Keeps the color and other settings of textStyle but replaces its font size with size in sp.
 * Calls use 13 for eyebrows, 20 for titles, 16 for card headings, 12 for the example line, and the
 * default 14 for body text.
 */
@Composable
private fun label(textStyle: TextStyle, value: String, size: Int = 14) =
    Text(value, Modifier.padding(vertical = 6.dp), style = textStyle.copy(fontSize = size.sp))

/**
 * Fills the width on the surfaceContainer color with 18dp rounded corners. The content runs in a
 * padded Column, so callers can use ColumnScope modifiers such as weight and align.
 */
@Composable
private fun card(colors: ColorScheme, content: @Composable ColumnScope.() -> Unit) = Surface(
    Modifier.fillMaxWidth(),
    RoundedCornerShape(18.dp),
    color = colors.surfaceContainer,
) { Column(Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 14.dp), content = content) }

/**
 * Maps scheme colors onto SettingsToggleRow with a 48dp minimum height. The row is always enabled,
 * even when it sits in a card whose other controls are disabled.
 */
@Composable
private fun toggle(
    toggleStyle: TextStyle,
    colors: ColorScheme,
    title: String,
    checked: Boolean,
    change: (Boolean) -> Unit,
) = SettingsToggleRow(
    title = title,
    enabled = true,
    textStyle = toggleStyle,
    active = colors.primary,
    onActive = colors.onPrimary,
    inactive = colors.surfaceVariant,
    onInactive = colors.onSurfaceVariant,
    outline = colors.outline,
    minHeight = 48.dp,
    checked = checked,
    onChange = change
)

/**
 * The accessibility description defaults to the visible title. Callers override it when several
 * buttons share one title.
 */
@Composable
private fun action(
    textStyle: TextStyle,
    colors: ColorScheme,
    title: String,
    description: String = title,
    onClick: () -> Unit,
) = OutlinedButton(onClick, Modifier.padding(vertical = 6.dp).semantics { contentDescription = description }) {
    // Always draws in the primary color at 14sp, whatever size and color textStyle carries.
    Text(title, style = textStyle.copy(color = colors.primary, fontSize = 14.sp))
}

@Composable
private fun folderSection(
    eyebrow: String,
    title: String,
    selected: String,
    chooseDescription: String,
    onChoose: () -> Unit,
    textStyle: TextStyle,
    colors: ColorScheme,
) {
    // Draws the eyebrow at 13sp, then the title at 20sp.
    label(textStyle, eyebrow, 13); label(textStyle, title, 20)
    // A blank selection shows a placeholder. The placeholder is chosen by comparing the eyebrow
    // text: only the exact string "From" gives the source wording, and any other eyebrow gives the
    // destination wording.
    label(textStyle, selected.ifBlank { if (eyebrow == "From") "No source selected" else "No destination selected" })
    action(textStyle, colors, "Choose folder", chooseDescription, onClick = onChoose)
}
