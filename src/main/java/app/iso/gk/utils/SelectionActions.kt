package app.iso.gk.utils

import android.content.Context
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.edit.MergeActivity
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.ui.info.DetailsMediaActivity
import app.iso.gk.ui.offcanvas.RenameMediaDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlinx.coroutines.launch

/** Actions on selected media shared by the browse screens. Album details go to [AlbumSelectionActions]. */
object SelectionActions {
    /** Media details for one selected item. */
    fun details(fragment: Fragment, items: List<MediaItemObj>) {
        val item = items.singleOrNull()
        if (item == null) {
            fragment.requireContext().showMessage("Select one item to view its details")
            return
        }
        fragment.startActivity(Intent(fragment.requireContext(), DetailsMediaActivity::class.java).putExtra("MediaKey", item))
    }

    /** Hides the items, or excludes them from the library. */
    fun conceal(context: Context, items: List<MediaItemObj>, hide: Boolean) {
        val ids = items.map { it.id }
        if (hide) SettingsSharedPrefs.addHiddenMediaIds(ids, context)
        else SettingsSharedPrefs.addExcludedMediaIds(ids, context)
    }

    fun shareSelected(fragment: Fragment, currentList: List<MediaItemObj>, selectedIds: GallerySelection) {
        val keys = selectedIds.keys.toSet()
        val items = currentList.filter { it.id.toString() in keys }.distinctBy { it.uri }
        if (items.isEmpty()) return
        val context = fragment.requireContext()
        fragment.startActivity(MediaSharing.quickShareIntent(context, MediaSharing.intent(context, items)))
    }

    /** Label of the create-video action: editing for one photo or video, a slideshow of several. */
    fun editActionLabel(items: List<MediaItemObj>): Int {
        val item = items.singleOrNull()
        return when {
            item?.isVideo == true -> R.string.selection_edit_video
            item?.isImage == true -> R.string.selection_edit_photo
            else -> R.string.slideshow
        }
    }

    /** Opens the editor for one photo or video, or makes a video of several. */
    fun createVideo(fragment: Fragment, items: List<MediaItemObj>) {
        val context = fragment.requireContext()
        val single = items.singleOrNull()
        if (single != null && (single.isVideo || single.isImage)) {
            val editor = if (single.isVideo) VideoEditActivity::class.java else PhotoEditActivity::class.java
            fragment.startActivity(Intent(context, editor).putExtra("MediaKey", single))
            return
        }
        val paths = items.filter { it.isVideo || it.isImage }
            .mapNotNull { item -> item.folderPath?.let { File(it, item.nameRaw ?: item.name).path } }
        if (paths.isEmpty()) {
            context.showMessage("Select photos or videos to create a video")
            return
        }
        fragment.startActivity(
            Intent(context, MergeActivity::class.java)
                .putStringArrayListExtra(MergeActivity.MEDIA_PATHS_KEY, ArrayList(paths))
                .putExtra(MergeActivity.MEDIA_NAME_KEY, items.first().nameRaw ?: items.first().name)
        )
    }

    fun renameMedia(fragment: Fragment, items: List<MediaItemObj>, done: () -> Unit) =
        renameMediaWithResult(fragment, items) { done() }

    /** Asks for a name, renames through [RenameMediaDialog] and reports the renamed item of a single rename. */
    fun renameMediaWithResult(fragment: Fragment, items: List<MediaItemObj>, onResult: (MediaItemObj?) -> Unit) {
        if (items.isEmpty()) return
        val single = items.size == 1
        askName(fragment.requireContext(), if (single) items.first().nameRaw ?: items.first().name else "", items.size, single) { name ->
            val manager = fragment.childFragmentManager
            if (manager.isStateSaved || manager.findFragmentByTag(RenameMediaDialog.TAG) != null) return@askName
            manager.setFragmentResultListener(RenameMediaDialog.RESULT, fragment) { _, result ->
                onResult(BundleCompat.getParcelable(result, "renamedSingle", MediaItemObj::class.java))
            }
            RenameMediaDialog().apply {
                selected = items
                requestedName = name
                fullFileName = single
            }.show(manager, RenameMediaDialog.TAG)
        }
    }

    /** Renames the albums' folders; several albums get numbered names. */
    fun renameAlbums(fragment: Fragment, albums: List<Album>, done: () -> Unit) {
        if (albums.isEmpty()) return
        val context = fragment.requireContext().applicationContext
        askName(fragment.requireContext(), if (albums.size == 1) albums.first().name else "", albums.size, false) { name ->
            fragment.lifecycleScope.launch {
                val results = albums.mapIndexed { index, album ->
                    renameAlbum(context, album, if (albums.size == 1) name else RenamePolicy.numbered(name, index))
                }
                val failed = results.filterNot { it.renamed }
                context.showMessage(
                    if (failed.isEmpty()) results.singleOrNull()?.message ?: "${results.size} albums renamed"
                    else failed.first().message
                )
                (context as? App)?.libraryViewModel?.refreshMediaItems(false)
                done()
            }
        }
    }

    /**
     * Asks for a new name. [fullFileName] edits the whole file name with its extension; several
     * items share one base name.
     */
    fun askName(context: Context, initial: String, count: Int, fullFileName: Boolean, onName: (String) -> Unit) {
        val input = EditText(context).apply {
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT
            setText(initial)
            // The base name is selected, so typing keeps the extension of a full file name.
            setSelection(0, if (fullFileName) initial.substringBeforeLast('.', initial).length else initial.length)
        }
        val padding = (20 * context.resources.displayMetrics.density).toInt()
        val frame = FrameLayout(context).apply { setPadding(padding, padding / 2, padding, 0); addView(input) }
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.rename)
            .apply { if (count > 1) setMessage("Rename $count items; each gets a number after the name") }
            .setView(frame)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = RenamePolicy.validatedInput(input.text.toString())
                if (name == null) context.showMessage("Enter a valid name") else onName(name)
            }
            .show()
    }
}
