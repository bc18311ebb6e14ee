/*
 * Queries the _ID column of rows matching the library selection and collects them into a set.
 */
package app.iso.gk.viewmodel

import android.provider.MediaStore
import app.iso.gk.utils.CursorUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class LoadAllowedMediaIds(
    private val signature: Int,
    private val viewModel: LibraryViewModel,
) {
    suspend operator fun invoke(
        scope: CoroutineScope,
    ): Set<Long> {
        // A zero signature returns an empty set without touching the content resolver.
        if (signature == 0) return emptySet()

        val allowedIds = HashSet<Long>()
        // A null cursor throws IllegalStateException through error, so callers get either the full
        // set or an exception.
        viewModel.app.contentResolver.query(
            CursorUtils.CONTENT_URI,
            arrayOf(MediaStore.Audio.Media._ID),
            CursorUtils.LIBRARY_SELECTION,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Checked on every row, so cancelling the scope stops a long scan while use still
                // closes the cursor.
                scope.ensureActive()
                allowedIds.add(cursor.getLong(0))
            }
        } ?: error("Allowed media identities could not be read")
        return allowedIds
    }
}
