/*
 * Draws the ZIP extraction sheet from ZipExtractionState alone and passes each user action out
 * through a callback, so the caller owns every state change. The mode tabs flip createFolder,
 * which shows or hides the folder-name field. While busy is true, every input and button is
 * disabled.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.ConnectedChoiceTabs
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader

@Composable
fun ZipExtractionContent(
    state: ZipExtractionState,
    onModeChange: (Boolean) -> Unit,
    onNameChange: (String) -> Unit,
    onChooseLocation: () -> Unit,
    onExtract: () -> Unit,
    onClose: () -> Unit,
    closeIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    // Tab order matters: the selected index is read as createFolder, so "Create folder" must stay
    // at index 1.
    val modes = remember { listOf("Same folder", "Create folder") }
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader("Extract ZIP", titleStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 22.sp)) {
            // Close is also blocked while busy, so the sheet stays open until the running work
            // reports back.
            HeaderAction("Close", onClose, enabled = !state.busy, icon = closeIcon)
        }
        // Index maps both ways to the flag: createFolder true selects tab 1, and tapping tab 0
        // calls onModeChange(false).
        ConnectedChoiceTabs(modes, if (state.createFolder) 1 else 0, { onModeChange(it == 1) }, enabled = !state.busy)
        // folderName stays in state while the field is hidden, so switching modes back restores
        // the typed name.
        if (state.createFolder) {
            OutlinedTextField(
                value = state.folderName,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Folder name") },
                singleLine = true,
                enabled = !state.busy,
            )
        }
        // location is shown verbatim, including its default prompt text before any folder is
        // chosen.
        Text("Location: " + state.location, style = MaterialTheme.typography.bodyMedium)
        Button(onClick = onChooseLocation, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
            Text("CHOOSE FOLDER")
        }
        // An empty status means no message, and the line is omitted rather than left blank.
        if (state.status.isNotEmpty()) {
            Text(state.status, style = MaterialTheme.typography.bodyMedium)
        }
        Button(onClick = onExtract, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
            Text("EXTRACT")
        }
    }
}
