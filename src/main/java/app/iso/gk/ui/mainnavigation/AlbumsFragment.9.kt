package app.iso.gk.ui.mainnavigation

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.ui.custom.showPickerColumnControls
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.setHeaderMediaCount
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.NumberFormat

class AlbumsFragment : Fragment() {
    private lateinit var binding: LayoutAlbumsBinding

    private var overviewTitle: CharSequence? = null
    private var albumMediaType: Int = -1
    private var moveModeActive: Boolean = false
    private var pickerGrid: Boolean = false
    private var albumCount: Int = 0
    private var displayedAlbumCount: Int = 0
    private var headerCountsJob: Job? = null
    private var sharedCollection: SharedAndroidBrowseCollection? = null

    private fun updateFolderPickerButton() {
        val pickerVisible = sourcePickerMode || moveModeActive || choiceHost != null
        if (pickerGrid) {
            binding.btnCancelMove.showPickerColumnControls { columnCount ->
                onPickerColumnCountChanged(columnCount)
            }
        }
        val button = binding.btnSystemFolderPicker
        button.visibility = if (pickerVisible) View.VISIBLE else View.GONE
        binding.btnCreateAlbum.visibility = View.VISIBLE
    }

    private fun sharedTitleOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        updateSharedTitle()
    }

    private fun setOverviewTitle(title: CharSequence) {
        overviewTitle = title
        // With a shared collection, the title is drawn through updateSharedTitle instead of the
        // collapsing toolbar.
        if (sharedCollection != null) {
            updateSharedTitle()
        } else {
            binding.collapsingToolbar.title = title
        }
    }

    private fun updateAlbumsTitle() {
        // Order matters: a search filter wins over choice, source-picker and move titles.
        if (hasSearchFilter) {
            val resultsCount = getString(
                R.string.search_results_count,
                formatCount(displayedAlbumCount),
            )
            setOverviewTitle(resultsCount)
            return
        }
        if (choiceHost != null) {
            setOverviewTitle("Choose albums · ${formatCount(albumCount)}")
            return
        }
        if (sourcePickerMode) {
            val baseTitle = when {
                // The duplicate-folder activity is checked before the destination-picker extra, so
                // it always gets its own title.
                requireActivity() is DuplicateFolderPickerActivity -> "Select folder"
                requireActivity().intent.getBooleanExtra("app.iso.gk.DESTINATION_PICKER", false) ->
                    "Choose destination folder"

                else -> "Choose source folder"
            }
            setOverviewTitle(baseTitle)
            return
        }
        val titleRes = if (moveModeActive) {
            if (moveMediaViewModel.copyOnly) R.string.copy_to_album else R.string.move_to_album
        } else {
            R.string.albums
        }
        val title = if (moveModeActive) {
            if (moveMediaViewModel.copyOnly) {
                "Copy ${moveMediaViewModel.selectedItemCount} selected items to album"
            } else {
                getString(R.string.move_selected_count, moveMediaViewModel.selectedItemCount)
            }
        } else {
            "${getString(titleRes)} ${formatCount(if (albumMediaType == 0) albumCount else displayedAlbumCount)}"
        }
        setOverviewTitle(title)
    }

    private fun formatCount(count: Int): String {
        // Formats with the locale's grouping, e.g. 12345 becomes "12,345" in an English locale.
        return NumberFormat.getIntegerInstance().format(count)
    }


    private fun updateHeaderMediaCounts(albumsList: List<MediaItemObj>) {
        // The application context is captured so the background count does not hold on to the
        // fragment or its activity.
        val appContext = requireContext().applicationContext
        // Picking, moving, choosing, or being hosted in the destination sheet counts every media
        // type, music included.
        val unscoped = sourcePickerMode || moveModeActive || choiceHost != null ||
            parentFragment is AlbumsDestinationSheet
        // Cancel any earlier count so a slower, older result cannot overwrite the header after a
        // newer album list arrives.
        headerCountsJob?.cancel()
        // Scoped to the view lifecycle, so the job is cancelled when the view is destroyed and the
        // binding writes below never run on a dead view.
        headerCountsJob = viewLifecycleOwner.lifecycleScope.launch {
            val counts = withContext(Dispatchers.Default) {
                albumsList.headerMediaCounts(
                    includeMusic = unscoped,
                    context = appContext,
                )
            }
            binding.layoutHeaderMusic.visibility = View.GONE
            binding.layoutHeaderPhotos.setHeaderMediaCount(
                binding.txtHeaderPhotoCount,
                counts.photos,
            )
            binding.layoutHeaderVideos.setHeaderMediaCount(
                binding.txtHeaderVideoCount,
                counts.videos,
            )
        }
    }

    private fun startMoveToAlbum(albumObj: Album) {
        LibraryDebugLog.mark(
            requireContext(),
            "move.destination.press",
            "album=${albumObj.name} path=${albumObj.folderPath} count=${albumObj.mediaCount}",
        )
        moveMediaViewModel.moveToAlbum(albumObj)
    }

    private fun navigateToMoveOrigin() {
        // When launched as a move picker, the moved ids are handed back to the caller and the
        // activity finishes instead of navigating back.
        if (requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)) {
            requireActivity().setResult(
                Activity.RESULT_OK,
                Intent().putExtra("app.iso.gk.MOVED_IDS", moveMediaViewModel.completedMoveIds.toLongArray()),
            )
            requireActivity().finish()
            return
        }
        closeDestinationPicker()
    }

    private fun closeDestinationPicker() {
        // Inside the destination sheet, dismissing the sheet closes the picker; otherwise the
        // navigation back stack is popped.
        val sheet = parentFragment as? AlbumsDestinationSheet
        if (sheet != null) {
            sheet.dismiss()
            return
        }
        binding.root.findNavController().popBackStack()
    }

    companion object
}
