/*
 * Shows a caller-supplied icon that reveals an album's storage path in two ways: a plain tooltip
 * with the path, and, on click, a dialog whose path text is selectable for copying. Whether the
 * dialog is open is local state keyed on the location. Changing the location therefore closes any
 * dialog that is showing.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.material3.ExperimentalMaterial3Api

@Composable
fun AlbumStorageBadge(
    location: AlbumStorageLocation,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    // Keyed on location, so when a location that is not equal (different kind or path) arrives,
    // the flag is recreated as false and an open dialog disappears.
    var dialogOpen by remember(location) { mutableStateOf(false) }
    // Remembered so the tooltip anchor positioning stays stable across recompositions.
    val positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider()
    TooltipBox(
        positionProvider = positionProvider,
        tooltip = {
            PlainTooltip { Text(location.path, modifier = Modifier.widthIn(max = 320.dp)) }
        },
        state = rememberTooltipState(),
        modifier = modifier,
    ) {
        // Fills the anchor area so the whole badge is clickable; screen readers hear the kind
        // label rather than the full path.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics { contentDescription = location.kind.label }
                .clickable(onClickLabel = "Show storage location", role = Role.Button) {
                    dialogOpen = true
                },
            contentAlignment = Alignment.TopStart,
        ) { icon() }
    }
    // Composed only while the flag is set; both dismissal and OK clear it, which removes the
    // dialog on the next recomposition.
    if (dialogOpen) {
        AlertDialog(
            onDismissRequest = { dialogOpen = false },
            confirmButton = { TextButton(onClick = { dialogOpen = false }) { Text("OK") } },
            title = { Text("Storage location") },
            text = { SelectionContainer { Text(location.path) } },
        )
    }
}
