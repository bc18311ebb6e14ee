/*
 * Gathers the viewer's favorites actions, which are moving items into a collection, copying or
 * moving through the picker, and renaming. Collection moves are a round trip: chooseCollection
 * shows a sheet with the COLLECTION_MOVED request key, and the listener registered by
 * observeCollectionMoves receives the moved ids. That listener must be registered for results to
 * be handled.
 */
package app.iso.gk.utils

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.MovePickerActivity
import app.iso.gk.ui.offcanvas.FavoriteCollectionsSheet
import app.iso.gk.ui.offcanvas.RenameMediaDialog

object ViewerFavoritesActions {
    const val EXTRA = "viewer.fromFavorites"
    private const val COLLECTION_MOVED = "viewer_favorites_collection_moved"

    fun observeCollectionMoves(activity: FragmentActivity, refreshSelection: () -> Unit) {
        // The listener is scoped to the activity's lifecycle. Results without the id array are
        // ignored.
        activity.supportFragmentManager.setFragmentResultListener(
            COLLECTION_MOVED,
            activity,
        ) { _, result ->
            val movedIds = result.getLongArray("favorites_collection_moved_ids")
                ?: return@setFragmentResultListener
            // Keep the viewer's multi-select state across completing the move.
            val movedFromViewer = App.viewerMultiSelectActive
            // The multi-select flag is read before this call and set back to true afterwards if it
            // was true, whatever this call does to it.
            CrossAlbumSelection.completed(movedIds.toSet())
            if (movedFromViewer) App.viewerMultiSelectActive = true
            refreshSelection()
        }
    }

    fun chooseCollection(activity: FragmentActivity, items: List<MediaItemObj>) {
        // The tag lookup stops repeated taps from stacking a second sheet while one is showing.
        if (items.isEmpty() || activity.supportFragmentManager.findFragmentByTag("viewer_collection") != null) {
            return
        }
        val ids = ArrayList<Long>(items.size)
        for (item in items) ids.add(item.id)
        FavoriteCollectionsSheet.choose(ids, COLLECTION_MOVED)
            .show(activity.supportFragmentManager, "viewer_collection")
    }

    fun transfer(
        activity: FragmentActivity,
        items: List<MediaItemObj>,
        copy: Boolean,
        launch: (Intent) -> Unit = activity::startActivity,
    ) {
        if (items.isEmpty()) return

        // Only mode flags go into the intent, so the items are placed in the shared App field
        // before the picker is launched.
        App.pendingMoveItems = items
        launch(
            Intent(activity, MovePickerActivity::class.java)
                .putExtra("app.iso.gk.START_MOVE_MODE", true)
                .putExtra("app.iso.gk.MOVE_PICKER", true)
                .putExtra("app.iso.gk.COPY_MODE", copy)
        )
    }

    fun rename(activity: FragmentActivity, items: List<MediaItemObj>) {
        if (items.isEmpty()) return
        SelectionActions.askName(
            activity,
            if (items.size == 1) items.first().nameRaw ?: items.first().name else "",
            items.size,
            items.size == 1,
        ) { name ->
            val manager = activity.supportFragmentManager
            // Showing a fragment after state is saved would throw, and the tag check prevents a
            // duplicate dialog.
            if (manager.isStateSaved.not() && manager.findFragmentByTag("rename_media_operation") == null) {
                RenameMediaDialog().apply {
                    selected = items
                    requestedName = name
                    // fullFileName is set only for a single item, matching the flag passed to
                    // askName.
                    fullFileName = items.size == 1
                }.show(manager, "rename_media_operation")
            }
        }
    }
}
