/*
 * Forwards the stored context, id and paths to AlbumSelectionActions.metadata and returns its
 * Boolean result unchanged.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.utils.AlbumSelectionActions

class ActionForMetadata(
    private val context: Context,
    private val id: Int,
    private val paths: List<String>,
) {
    operator fun invoke(): Boolean {
        return AlbumSelectionActions.metadata(context, id, paths)
    }
}
