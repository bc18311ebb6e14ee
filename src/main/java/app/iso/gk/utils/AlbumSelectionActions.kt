/*
 * Builds the album selection menu and carries out the actions chosen from it. Pin and favourite
 * changes run either synchronously through metadata or through metadataAsync, which queues them on
 * one background daemon thread and posts the outcome to the main looper as either the completion
 * callback or a toast. Details and cover act only when exactly one album is selected. Duplicates
 * starts a scan for each selected album and opens the finder sheet on the first group that was
 * created.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.model.Album
import app.iso.gk.ui.offcanvas.AlbumCoverSheet
import app.iso.gk.ui.offcanvas.AlbumDetailsSheet
import app.iso.gk.ui.offcanvas.DuplicateFinderSheet
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Shared selection actions for albums: the selection menu and the actions
 * applied to a set of selected albums.
 *
 * Media details are delegated to [SelectionActions].
 */
object AlbumSelectionActions {

    /**
     * One worker thread runs metadata writes one at a time in submission order, so two quick pin
     * or favourite changes cannot interleave; daemon threads do not keep the process alive.
     */
    private val metadataWorker: ExecutorService = Executors.newSingleThreadExecutor { runnable: Runnable ->
        Thread(runnable, "album-metadata").apply { isDaemon = true }
    }

    /**
     * These are exactly the ids that metadata handles, so any id passing the check in
     * metadataAsync reaches a real branch there.
     */
    private val metadataActions: Set<Int> = setOf(
        R.id.actionPin,
        R.id.actionUnpin,
        R.id.actionFavorite,
        R.id.actionDeleteFavorite
    )

    /**
     * Selection-off-canvas menu for album keys. Unpin, remove favourite, share and
     * share for viewing are only listed when their flag is set.
     */
    fun menu(
        hasPins: Boolean,
        hasFavorites: Boolean,
        includeShare: Boolean = true,
        viewable: Boolean = false
    ): List<SelectionOffCanvas.Action> {
        // Entries are shown in the order they are added; the pin, favourite, select-all, edit,
        // details and delete entries are always present.
        val items = mutableListOf(
            SelectionOffCanvas.Action(R.id.actionPin, R.drawable.ic_pin, R.string.pin)
        )
        if (hasPins) {
            items.add(SelectionOffCanvas.Action(R.id.actionUnpin, R.drawable.ic_unpin, R.string.unpin))
        }
        items.add(SelectionOffCanvas.Action(R.id.actionFavorite, R.drawable.ic_action_favorite, R.string.favorites))
        if (hasFavorites) {
            items.add(SelectionOffCanvas.Action(R.id.actionDeleteFavorite, R.drawable.ic_action_favorite_border, R.string.remove_favorite))
        }
        items.add(SelectionOffCanvas.Action(R.id.actionSelectAll, R.drawable.ic_check, R.string.select_all))
        items.add(SelectionOffCanvas.Action(R.id.btnCopy, R.drawable.ic_copy_media, R.string.copy_media))
        items.add(SelectionOffCanvas.Action(R.id.actionMove, R.drawable.ic_move, R.string.move))
        items.add(SelectionOffCanvas.Action(R.id.actionRename, R.drawable.ic_rename, R.string.rename))
        items.add(SelectionOffCanvas.Action(R.id.actionHide, R.drawable.ic_hide, R.string.hide))
        items.add(SelectionOffCanvas.Action(R.id.actionExclude, R.drawable.ic_exclude, R.string.exclude))
        items.add(SelectionOffCanvas.Action(R.id.btnFindDuplicates, R.drawable.ic_duplicates, R.string.duplicates))
        items.add(SelectionOffCanvas.Action(R.id.actionSetAlbumCover, R.drawable.ic_photo, R.string.set_album_cover))
        if (includeShare) {
            items.add(SelectionOffCanvas.Action(R.id.actionShare, R.drawable.ic_share, R.string.share))
        }
        items.add(SelectionOffCanvas.Action(R.id.btnDetails, R.drawable.ic_info, R.string.details))
        if (viewable) {
            items.add(SelectionOffCanvas.Action(R.id.actionShareForViewing, R.drawable.ic_share, R.string.share_for_viewing))
        }
        items.add(SelectionOffCanvas.Action(R.id.actionDelete, R.drawable.ic_delete, R.string.delete))
        return items
    }

    /** Applies album selection metadata off the main thread; returns true for handled actions. */
    fun metadataAsync(
        context: Context,
        id: Int,
        keys: Collection<String>,
        completed: () -> Unit
    ): Boolean {
        // An unknown id returns false without queuing any work, so the caller can route it to
        // another handler.
        if (id !in metadataActions) {
            return false
        }
        // The queued task holds the application context, so a waiting write does not keep a
        // fragment's activity alive.
        val appContext = context.applicationContext
        // The keys are snapshotted into a new list, so later changes to the caller's collection
        // cannot affect the background write.
        val selectedKeys = keys.toList()
        metadataWorker.execute {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            // Any exception from the write is captured here rather than ending the task, and it is
            // reported as a toast afterwards. The Boolean result of metadata is ignored because
            // the id was already checked.
            val failure = runCatching { metadata(appContext, id, selectedKeys) }.exceptionOrNull()
            // The callback and the toast touch the UI, so both run on the main thread.
            Handler(Looper.getMainLooper()).post {
                if (failure == null) {
                    completed()
                } else {
                    Toast.makeText(
                        appContext,
                        failure.message ?: "Could not save album settings",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        return true
    }

    /** Applies pin/favourite metadata synchronously. */
    fun metadata(context: Context, id: Int, keys: Collection<String>): Boolean {
        when (id) {
            R.id.actionPin -> SettingsSharedPrefs.pinAlbumKeys(keys, context)
            R.id.actionUnpin -> SettingsSharedPrefs.unpinAlbumKeys(keys, context)
            R.id.actionFavorite -> AlbumFavorites.set(context, keys, true)
            R.id.actionDeleteFavorite -> AlbumFavorites.set(context, keys, false)
            else -> return false
        }
        return true
    }

    /**
     * Album folder-details off-canvas for a single selected album.
     */
    fun details(fragment: Fragment, albums: List<Album>) {
        // singleOrNull returns null both for an empty list and for more than one album, and either
        // case shows the message.
        val album = albums.singleOrNull()
        if (album == null) {
            fragment.requireContext().showMessage("Select one album to view its details")
            return
        }
        // A null folder path becomes an empty string, which fails the slash check and falls back
        // to the media-items details.
        val path = album.folderPath.orEmpty()
        // Albums without an absolute folder path use the media-items details instead.
        if (!path.startsWith("/")) {
            SelectionActions.details(fragment, album.mediaItems)
            return
        }
        AlbumDetailsSheet.open(fragment, path, album.name)
    }

    fun cover(fragment: Fragment, albums: List<Album>) {
        val album = albums.singleOrNull()
        if (album == null) {
            fragment.requireContext().showMessage(fragment.getString(R.string.album_cover_one_album))
            return
        }
        // The tag lookup stops a second picker from opening while one is already shown, for
        // example after a repeated tap.
        if (fragment.parentFragmentManager.findFragmentByTag("album-cover-picker") == null) {
            AlbumCoverSheet.choose(album.folderPath.orEmpty(), album.name)
                .show(fragment.parentFragmentManager, "album-cover-picker")
        }
    }

    fun duplicates(fragment: Fragment, albums: List<Album>): Boolean {
        if (!DuplicateScanSession.enabled(fragment.requireContext())) {
            fragment.requireContext().showMessage(
                DuplicateScanSession.unavailableMessage(fragment.requireContext())
            )
            return false
        }
        // A value of -1 marks that no scan group has been created yet.
        var groupId = -1L
        albums.forEach { album ->
            val created = DuplicateScanSession.start(
                fragment.requireActivity().application,
                album.mediaItems,
                album.name
            )
            // Only the first created group is remembered. For example, with three albums where
            // start returns false, true, true, groupId is the id read right after the second
            // album's start.
            if (created && groupId < 0L) {
                groupId = DuplicateScanSession.selectedId()
            }
        }
        if (groupId >= 0L) {
            // The remembered group is selected again because starts for later albums ran after its
            // id was read.
            DuplicateScanSession.select(groupId)
            DuplicateFinderSheet().show(fragment.parentFragmentManager, "duplicate-finder")
        }
        // Returns true only when at least one scan was created and the finder sheet was shown.
        return groupId >= 0L
    }
}
