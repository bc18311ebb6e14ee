/*
 * Builds a settings screen where the user chooses which entries appear in a bottom bar and in what
 * order. The editor is generic over the entry type and keeps no state of its own: it reads entries
 * only through the key, title, isShown and canToggle lambdas, and reports changes only through
 * onToggle, onReorder, onSave and onReset. The caller therefore owns the list and must pass
 * updated entries for a change to show. From top to bottom it shows an optional header, the
 * description text, the reorderable checkbox list, and two full-width buttons that share one
 * style.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.secondaryActionColors
import app.obvoto.shared.controls.SettingsCheckboxRow

/**
 * The default handleDescription is remembered with title as its key, so a new title lambda builds
 * a new labeler. For example, an entry titled "Home" is labeled "Reorder Home".
 */
@Composable
fun <T> BottomBarArrangementEditor(
    description: String,
    entries: List<T>,
    key: (T) -> String,
    title: (T) -> String,
    isShown: (T) -> Boolean,
    canToggle: (T) -> Boolean,
    onToggle: (T, Boolean) -> Unit,
    onReorder: (List<String>) -> Unit,
    handleIcon: @Composable () -> Unit,
    onSave: () -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
    listModifier: Modifier = Modifier,
    descriptionStyle: TextStyle = LocalTextStyle.current,
    descriptionPadding: PaddingValues = PaddingValues(vertical = 12.dp),
    header: (@Composable () -> Unit)? = null,
    handleDescription: (T) -> String = remember(title) { { entry -> "Reorder ${title(entry)}" } },
    moveUpLabel: String = "Move up",
    moveDownLabel: String = "Move down",
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The header is skipped when it is null, so the description becomes the first child of the
        // column.
        header?.invoke()
        Text(
            text = description,
            modifier = Modifier.padding(descriptionPadding),
            color = colors.onSurface,
            style = descriptionStyle,
        )
        // weight(1f) gives the list all the column height left after the header, description and
        // buttons, which keeps the two buttons at the bottom. canReorder receives isShown, so
        // whether an entry can be reordered follows whether it is checked. onReorder receives the
        // new order as key strings, not entries.
        ReorderableList(
            entries = entries,
            key = key,
            title = title,
            modifier = listModifier
                .fillMaxWidth()
                .weight(1f)
                .semantics { contentDescription = "Bottom bar destinations" },
            reorderEnabled = true,
            onReorder = onReorder,
            canReorder = isShown,
            handleIcon = handleIcon,
            handleDescription = handleDescription,
            moveUpLabel = moveUpLabel,
            moveDownLabel = moveDownLabel,
        ) { entry, _ ->
            SettingsCheckboxRow(
                title = title(entry),
                checked = isShown(entry),
                enabled = canToggle(entry),
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = colors.onSurface,
                ),
                active = colors.primary,
                onActive = colors.onPrimary,
                outline = colors.onSurfaceVariant,
                modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                disabledTextColor = colors.onSurfaceVariant,
                onChange = { checked -> onToggle(entry, checked) },
            )
        }
        // Save and reset only call back to the caller. The toggles and reorders above them have
        // already gone through onToggle and onReorder.
        ArrangementButton("Save arrangement", onSave)
        ArrangementButton("Use default arrangement", onReset)
    }
}

@Composable
private fun ArrangementButton(label: String, onClick: () -> Unit) {
    // The action colors come from the current surface color, so both buttons follow the active
    // theme.
    val actionColors = secondaryActionColors(MaterialTheme.colorScheme.surface)
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .heightIn(min = 56.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = actionColors.container,
            contentColor = actionColors.content,
        ),
        shape = RoundedCornerShape(12.dp),
    ) { Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
}
