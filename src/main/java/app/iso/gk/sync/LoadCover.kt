package app.iso.gk.sync

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Uses the first non-directory visual entry at the top of the root as the cover.
internal suspend fun loadCover(
    load: suspend (root: String, path: String, after: String) -> ViewingPage,
    root: ViewingEntry,
    cover: MutableState<String?>
) {
    try {
        val page = load(root.root, "", "")
        // With no qualifying entry, the cover becomes null.
        cover.value = page.entries.firstOrNull { !it.directory && RemoteFolderView.visual(it.name) }?.name
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; the catch below would swallow it.
        throw cause
    } catch (_: Exception) {
        // A failed listing leaves the cover unchanged.
    }
}
