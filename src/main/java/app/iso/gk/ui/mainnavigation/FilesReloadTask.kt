/*
 * Reloads one folder's file rows on the IO dispatcher and applies the result to the fragment.
 * Favorite paths are merged from saved keys and the fragment's in-memory favorites before loading.
 * On success the rows are stored and rendered; on failure the error is shown with an empty list.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.utils.AlbumFavorites
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FilesReloadTask(
    private val context: Context,
    private val fragment: FilesFragment,
    private val path: String,
    private val expandedCopy: Set<String>,
    private val hidden: Boolean,
    private val sort: String,
) {
    suspend fun reload() {
        // Saved favorite keys plus the file paths of the in-memory favorite items.
        val favoritePaths = AlbumFavorites.keys(context) +
                fragment.favorites.favorites.value.orEmpty().mapNotNull { media ->
                    val folder = media.folderPath ?: return@mapNotNull null
                    File(folder, media.nameRaw.orEmpty()).path
                }
        val result = withContext(Dispatchers.IO) {
            loadFileRows(context, path, expandedCopy, hidden, sort, favoritePaths)
        }
        // Results are applied only while screen is non-null; otherwise they are dropped.
        if (fragment.screen != null) {
            result.onSuccess { rows ->
                fragment.rowsLoaded = true
                fragment.fileRows = rows
                fragment.renderFiles()
                // The label is skipped while operations.busy is true.
                if (fragment.operations.busy.value != true) fragment.updateLocationLabel()
            }
            result.onFailure { err ->
                fragment.locationError = err.message ?: "Folder unavailable"
                // Shows "Folder unavailable" when the exception carries no message.
                fragment.status.setText(fragment.locationError ?: "")
                fragment.fileRows = emptyList()
                fragment.displayRows(path, expandedCopy, emptyList())
            }
        }
        // Runs whether or not the screen is present, so the refresh spinner always stops.
        fragment.binding?.swipeRefresh?.isRefreshing = false
    }
}
