/*
 * Holds a multi-select of media across albums: the selected ids live in
 * App.viewerSelectedMediaIds, and records keeps the last seen item for each selected id, so items
 * from albums no longer shown can still be returned. sync applies grid changes, remember and
 * completed prune records to the current ids, and clear resets all of this state.
 */
package app.iso.gk.utils

import android.util.Log
import app.iso.gk.BuildConfig
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj

object CrossAlbumSelection {
    private val records = LinkedHashMap<String, MediaItemObj>()
    private var expandedSelection = false

    /**
     * Latches the expanded state only while multi-select is active; keepsDrawerOpen then needs
     * both flags.
     */
    fun expanded() {
        expandedSelection = App.viewerMultiSelectActive
    }

    fun keepsDrawerOpen(): Boolean = expandedSelection && App.viewerMultiSelectActive

    private fun traceClear(reason: String) {
        // Runs in debug builds only; the Throwable logs the stack of whichever caller cleared the
        // selection.
        if (!BuildConfig.DEBUG || !App.viewerMultiSelectActive) return
        Log.w(
            "JGSelection",
            "$reason count=${App.viewerSelectedMediaIds.size}",
            Throwable("Selection clear origin"),
        )
    }

    fun sync(visible: List<MediaItemObj>, grid: GallerySelection) {
        grid.publishChanges(
            { App.viewerSelectedMediaIds.removeAll(it) },
            { App.viewerSelectedMediaIds.addAll(it) },
        )
        App.viewerMultiSelectActive = keepsDrawerOpen() || App.viewerSelectedMediaIds.isNotEmpty()
        remember(visible)
    }

    fun remember(items: List<MediaItemObj>) {
        records.keys.retainAll(App.viewerSelectedMediaIds)
        if (App.viewerSelectedMediaIds.isEmpty()) return
        // Ids are stored as strings; any that do not parse as numbers are ignored here.
        val visibleSelected = App.viewerSelectedMediaIds.mapNotNull { it.toLongOrNull() }.toHashSet()
        items.forEach { if (visibleSelected.contains(it.id)) records[it.id.toString()] = it }
    }

    fun selected(items: List<MediaItemObj>): List<MediaItemObj> {
        remember(items)
        // Visible items come before remembered ones in the sequence passed for resolution.
        return ViewerMoveSelection.resolveSources(
            sequenceOf(items, records.values),
            null,
            true,
            App.viewerSelectedMediaIds.mapNotNull { it.toLongOrNull() }.toSet(),
        ) { it.id }
    }

    fun completed(ids: Set<Long>) {
        App.viewerSelectedMediaIds.removeAll(ids.map(Long::toString).toSet())
        App.viewerMultiSelectActive = App.viewerSelectedMediaIds.isNotEmpty()
        records.keys.retainAll(App.viewerSelectedMediaIds)
    }

    fun clear() {
        expandedSelection = false
        traceClear("explicit clear")
        App.viewerSelectedMediaIds.clear()
        App.viewerMultiSelectActive = false
        records.clear()
    }
}
