/*
 * Replaces a grid item with its edited file, keeping the original's turns, zoom, pan, grid
 * position, audio role and selection, then checkpoints and relays out.
 */
package app.iso.gk.ui.edit

import android.graphics.BitmapFactory

import app.obvoto.shared.editor.GridMedia

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PipMediaEditApply(private val original: GridMedia, private val activity: PipCompositionActivity, private val path: String) {
    suspend fun apply() {
        try {
            val group = original.group
            // A result that does not decode as an image is treated as video
            val resultIsVideo = withContext(Dispatchers.IO) {
                val info = BitmapFactory.Options()
                info.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, info)
                // With inJustDecodeBounds only the header is read; a file that is not an image
                // leaves outWidth not positive.
                info.outWidth <= 0
            }
            activity.add(path, resultIsVideo, group)
            // This relies on add appending the new item to the end of the grid.
            val replacement = activity.grid.items.last()
            replacement.quarterTurns = original.quarterTurns
            replacement.fraction = original.fraction
            replacement.panX = original.panX
            replacement.panY = original.panY
            // The replacement sits after the original, so removing it does not shift this index.
            val index = activity.grid.items.indexOf(original)
            activity.grid.items.remove(replacement)
            activity.grid.items.add(index, replacement)
            if (activity.audioId == original.id) activity.audioId = replacement.id
            activity.removeMedia(original)
            activity.selectedId = replacement.id
            activity.owned.add(path)
            activity.checkpoint()
            activity.place()
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine still stops; other errors only set the
            // status text.
            if (error is CancellationException) throw error
            activity.status.text = "Could not apply media edit"
        }
    }
}
