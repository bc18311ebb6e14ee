/*
 * Shows a browser for remote shared media, either as a full-screen grid for one album or as a
 * paged list dialog for everything shared for viewing. A stack of locations drives it: the last
 * entry selects what a keyed effect loads through load or streamDirectory, and page and error
 * state are recreated whenever that location or the retry counter changes. Tapping a folder pushes
 * a location, tapping a file sets a state that a second effect turns into a play call, and
 * download buttons run on a composition scope and report through a message dialog.
 */
package app.iso.gk.sync

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun RemoteAlbumBrowser(
    load: suspend (String, String, String) -> ViewingPage,
    play: suspend (String, String, Long) -> Unit,
    close: () -> Unit,
    album: ViewingEntry? = null,
    thumbnail: (suspend (String, String) -> ImageBitmap?)? = null,
    download: (suspend (String, String) -> String?)? = null
) {
    // Navigation history; the last entry is the folder being shown.
    val stack = remember(album) {
        // Remembered per album, so opening a different album starts a fresh one-entry stack titled
        // with the album name, or with the generic title when no album is given.
        mutableStateOf(
            listOf(album?.let { Location(it.name, it.root) } ?: Location("Shared for viewing"))
        )
    }
    val location = stack.value.last()
    // Bumping this counter is how the same location is reloaded, because it keys the page and
    // error state and the loading effect.
    val retry = remember { mutableIntStateOf(0) }
    // Keyed like the effect below, so each navigation or retry starts with a null page and no
    // error, which shows the spinner.
    val page = remember(location, retry.intValue) { mutableStateOf<ViewingPage?>(null) }
    val error = remember(location, retry.intValue) { mutableStateOf<String?>(null) }
    val file = remember { mutableStateOf<ViewingEntry?>(null) }
    val downloading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A key change cancels the running load before the new one starts, so a slow earlier folder
    // cannot overwrite the current page.
    LaunchedEffect(location, retry.intValue) {
        try {
            // Album mode wraps the directory listing with an empty next cursor, so it has nothing
            // further to page through.
            page.value = if (album != null) {
                ViewingPage(streamDirectory(load, location.root, location.path), "")
            } else {
                load(location.root, location.path, location.after)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (service: Exception) {
            error.value = service.message ?: "Device unavailable"
        }
    }
    LaunchedEffect(file.value) {
        val source = file.value ?: return@LaunchedEffect
        try {
            // The file path is built under the current folder, for example folder path "x" and
            // name "a.mp4" give "x/a.mp4".
            play(location.root, path(location, source.name), source.size)
        } catch (error: CancellationException) {
            throw error
        } catch (service: Exception) {
            // Playback failures reuse the folder's error slot, so they appear with the Retry
            // button of the current location.
            error.value = service.message ?: "Cannot open media"
        } finally {
            // Clearing the selection lets a second tap on the same file change the key again and
            // replay it.
            file.value = null
        }
    }
    // Download results and failures are shown here in both modes; a null message shows no dialog.
    message.value?.let { error ->
        AlertDialog(
            onDismissRequest = { message.value = null },
            confirmButton = { TextButton(onClick = { message.value = null }) { Text("OK") } },
            text = { Text(error) }
        )
    }
    if (album != null) {
        // The system back gesture pops one folder level and closes the browser only from the album
        // root.
        Dialog(onDismissRequest = { pop(stack, close) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { pop(stack, close) }) { Text("Back") }
                        Text(location.title, style = MaterialTheme.typography.titleLarge)
                    }
                    error.value?.let { Text(it); TextButton(onClick = { retry.intValue++ }) { Text("Retry") } }
                    if (page.value == null && error.value == null) CircularProgressIndicator()
                    val entries = page.value?.entries.orEmpty()
                    LazyVerticalGrid(columns = GridCells.Adaptive(100.dp), contentPadding = PaddingValues(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Entries are keyed by name so the grid keeps each cell's state across
                        // recompositions.
                        items(entries, key = { it.name }) { entry ->
                            Column(Modifier.clickable {
                                if (entry.directory) stack.value = stack.value + Location(entry.name, location.root, path(location, entry.name))
                                else file.value = entry
                            }) {
                                Text(entry.name)
                                downloadAction(download, scope, location, downloading, message, entry)
                            }
                        }
                    }
                }
            }
        }
        return
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Close") } },
        dismissButton = {
            if (stack.value.size > 1) {
                TextButton(onClick = { stack.value = stack.value.dropLast(1) }) { Text("Back") }
            }
        },
        title = { Text(location.title) },
        text = {
            Column {
                error.value?.let {
                    Text(it)
                    TextButton(onClick = { retry.intValue++ }) { Text("Retry") }
                }
                if (page.value == null && error.value == null) CircularProgressIndicator()
                page.value?.let { data ->
                    if (data.entries.isEmpty() && data.next.isEmpty()) Text("No shared media here.")
                    LazyColumn(Modifier.heightIn(max = 420.dp)) {
                        items(data.entries) { entry ->
                            Column(Modifier.clickable {
                                // At a location with an empty root, a folder entry opens under its
                                // own root; deeper down it opens as a subpath of the current root.
                                if (entry.directory) stack.value = stack.value + if (location.root.isEmpty()) Location(entry.name, entry.root) else Location(entry.name, location.root, path(location, entry.name))
                                else file.value = entry
                            }) {
                                Text(entry.name)
                                downloadAction(download, scope, location, downloading, message, entry)
                            }
                        }
                        if (data.next.isNotEmpty()) item {
                            // Each page is pushed as a copy carrying the next cursor in after, so
                            // Back returns to the previous page rather than the parent folder.
                            TextButton(onClick = { stack.value = stack.value + location.copy(after = data.next) }) {
                                Text("More")
                            }
                        }
                    }
                }
            }
        }
    )
}

private fun pop(stack: MutableState<List<Location>>, close: () -> Unit) {
    // With only the starting location left there is nothing to go back to, so the browser is
    // closed instead.
    if (stack.value.size > 1) stack.value = stack.value.dropLast(1) else close()
}

/**
 * Empty parts are dropped before joining, so path "" with "a" gives "a" and path "x/y" with "z"
 * gives "x/y/z".
 */
internal fun path(location: Location, name: String) = listOf(location.path, name).filter { it.isNotEmpty() }.joinToString("/")

@Composable
private fun downloadAction(
    download: (suspend (String, String) -> String?)?,
    scope: CoroutineScope,
    location: Location,
    downloading: MutableState<Boolean>,
    message: MutableState<String?>,
    entry: ViewingEntry
) {
    // Folders and hosts without a download function get no button.
    if (!entry.directory && download != null) {
        TextButton(
            onClick = {
                downloading.value = true
                scope.launch {
                    try {
                        // Whatever text the download returns is shown as the message.
                        message.value = download(location.root, path(location, entry.name))
                    } catch (error: CancellationException) {
                        throw error
                    } catch (service: Exception) {
                        message.value = service.message
                    } finally {
                        // Reset in finally so the buttons come back after success, failure or
                        // cancellation.
                        downloading.value = false
                    }
                }
            },
            enabled = !downloading.value
        ) { Text("Download") }
    }
}
