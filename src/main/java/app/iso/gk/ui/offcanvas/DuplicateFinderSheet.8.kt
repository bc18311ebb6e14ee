package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.os.Parcelable
import android.text.format.Formatter
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.billing.ProSheet
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.utils.DuplicateResultAdRows
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.obvoto.shared.screens.DuplicateResultBatch
import app.obvoto.shared.screens.DuplicateScanTotals
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.NumberFormat

class DuplicateFinderSheet : BottomSheetDialogFragment() {
    companion object {
        fun open(fragment: Fragment, items: List<MediaItemObj>, label: String) {
            if (!FileAccessPrompt.requireAccess(fragment.requireContext(), "finding duplicates")) return
            val app = fragment.requireActivity().application as App
            // Null counts as still loading, so the sheet opens only once loading is known to be
            // false.
            if (app.libraryViewModel.isLoadingMediaItemsMLD.value != false) {
                Toast.makeText(
                    fragment.requireContext(),
                    "Wait for the full media list to finish loading",
                    Toast.LENGTH_SHORT,
                ).show()
                return
            }
            val manager = fragment.parentFragmentManager
            // Showing after state is saved would throw on commit. The tag check stops a second tap
            // from stacking another sheet.
            if (manager.isStateSaved || manager.findFragmentByTag("duplicate-finder") != null) return
            DuplicateFinderSheet().apply {
                // A copy is taken, so later changes to the caller's list do not alter the scan
                // input.
                input = items.toList()
                arguments = Bundle().apply { putString("label", label) }
            }.show(manager, "duplicate-finder")
        }
    }

    private lateinit var input: List<MediaItemObj>
    private var observedModel: DuplicateFinderViewModel? = null
    private var partialGeneration = 0
    private var partialSignature: Any? = null
    private var renderState: ((DuplicateFinderViewModel.State) -> Unit)? = null
    private var resultAds: GridNativeAds? = null
    private var resultList: RecyclerView? = null
    private var resultsFooter: View? = null
    private val showStopAction: MutableState<Boolean> = mutableStateOf(false)
    private val showPauseAction: MutableState<Boolean> = mutableStateOf(false)
    private val batchStripState: MutableState<BatchStripState> = mutableStateOf(BatchStripState())
    private val resultsHeadingState: MutableState<ResultsHeadingState> = mutableStateOf(ResultsHeadingState())
    private var previewOwner = -1L
    private var partialGroups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()
    private var partialKeeps: Set<String> = emptySet()
    private lateinit var groups: List<List<DuplicateFinderViewModel.Entry>>
    private var recommended: List<DuplicateFinderViewModel.Entry> = emptyList()
    private var lastKeeps: Set<String> = emptySet()

    // Saved horizontal scroll state of each group's row, keyed by group key.
    private val horizontalPositions = mutableMapOf<String, Parcelable?>()

    override fun onDestroyView() {
        // Cancel before observedModel is cleared below, since the model cannot be reached
        // afterwards.
        observedModel?.cancelQualityAnalysis()
        resultList?.adapter = null
        resultList = null
        resultsFooter = null
        // The fragment instance outlives its view, so these Compose states are reset to defaults
        // for the next view.
        resultsHeadingState.value = ResultsHeadingState()
        showStopAction.value = false
        showPauseAction.value = false
        resultAds?.close()
        resultAds = null
        batchStripState.value = BatchStripState()
        // Clear only the preview this sheet owns. Then reset to -1 so a later call cannot clear a
        // preview owned by someone else.
        DuplicateScanSession.clearReviewPreview(previewOwner)
        previewOwner = -1L
        // Bumping the counter sets the generation apart from any partial result started for the
        // destroyed view.
        partialGeneration++
        partialSignature = null
        partialGroups = emptyList()
        partialKeeps = emptySet()
        renderState = null
        observedModel = null
        horizontalPositions.clear()
        groups = emptyList()
        recommended = emptyList()
        lastKeeps = emptySet()
        super.onDestroyView()
    }
    private class Holder(val column: LinearLayout) :
        RecyclerView.ViewHolder(column)

    private inner class GroupHolder(val column: LinearLayout) : RecyclerView.ViewHolder(column) {
        var key: String = ""
        val members = RecyclerView(column.context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemAnimator = null
            // With no cache, offscreen member views are rebound rather than reused stale.
            setItemViewCacheSize(0)
            contentDescription = "Swipe duplicate versions left or right"
        }
        fun savePosition() {
            // An unbound row has an empty key, and an empty row has nothing to save. Saving either
            // would overwrite a good stored position.
            if (key.isNotEmpty() && members.childCount > 0) {
                horizontalPositions[key] = members.layoutManager?.onSaveInstanceState()
            }
        }
    }

    private fun showProAllowance() {
        val manager = parentFragmentManager
        if (!manager.isStateSaved && manager.findFragmentByTag("obvoto-pro") == null) {
            ProSheet().show(manager, "obvoto-pro")
        }
    }

    private fun currentScanTotals(): DuplicateScanTotals {
        // With no summary yet, show "Calculating size…" while running or before init. After init
        // show "Size unavailable". filesAndBytes stays null, so the dialog drops that line.
        val size = model.sizeSummary ?: return DuplicateScanTotals(
            size = when {
                model.state.value?.running == true -> "Calculating size…"
                model.initialized -> "Size unavailable"
                else -> "Calculating size…"
            },
            filesAndBytes = null,
        )
        val number = NumberFormat.getIntegerInstance()
        // For example, 3 files of 1234567 bytes reads "Scan size 1.23 MB" and "3 files · 1,234,567
        // bytes", with units and grouping following the locale.
        val label = if (model.isResumedSizeSummary) "Resumed" else "Scan size"
        return DuplicateScanTotals(
            size = "$label ${Formatter.formatFileSize(requireContext(), size.bytes)}",
            filesAndBytes = "${number.format(size.files)} ${if (size.files == 1) "file" else "files"} · " +
                "${number.format(size.bytes)} bytes",
        )
    }

    private fun showScanTotals() {
        val size = model.sizeSummary
        val limit = ReleaseCapabilities.limits.duplicateBytes
        // A null limit means no cap. An unknown size never counts as over.
        val overAllowance = size != null && limit != null && size.bytes > limit
        val totals = currentScanTotals()
        val lines = buildList {
            add(totals.size)
            totals.filesAndBytes?.let { add(it) }
            if (limit != null) add(
                "Free allowance: ${Formatter.formatFileSize(requireContext(), limit)}",
            )
            if (size != null && size.unknownSizes > 0) {
                add("${size.unknownSizes} files have unknown size")
            }
            if (overAllowance) add("Exceeds the free allowance. Pro offers unlimited scans.")
            if (ReleaseCapabilities.LIMITS_PREVIEW_ONLY) {
                add("Scans are not blocked during testing")
            }
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Scan totals")
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .apply {
                if (overAllowance) {
                    setNeutralButton("obvoTo Pro") { _, _ -> showProAllowance() }
                }
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to the sheet marks the selected scan reviewed again.
        DuplicateScanSession.markReviewed(DuplicateScanSession.selectedId())
    }

    private data class BatchStripState(
        val batches: List<DuplicateResultBatch> = emptyList(),
        val rows: List<DuplicateResultAdRows.Row> = emptyList(),
    )

    private data class ResultsHeadingState(
        val parentId: Long = -1L,
        val showingBatch: Boolean = false,
        val running: Boolean = false,
        val empty: Boolean = true,
    )

    private fun reviewCopies() {
        val reviewModel = model
        /**
         * Deleting while a scan or job runs is refused. A null state does not block.
         */
        if (reviewModel.state.value?.let { it.running || it.busy } == true) return
        /**
         * Every group member whose fingerprint key is not kept is a target, so a group with no
         * keep loses all its members.
         */
        val targets = groups.flatten().filterNot { it.fingerprint.key in reviewModel.keeps }
        if (targets.isEmpty()) return
        if (!FileAccessPrompt.requireAccess(requireContext(), "deleting duplicate copies")) return
        /**
         * One Recycle Bin copy makes the whole batch a permanent delete.
         */
        val permanent = targets.any { RecycleBinUtil.isRecycleBinMedia(it.media) }
        // Permanent deletion always asks, even when confirmations are turned off.
        if (permanent || !SettingsSharedPrefs.shouldSkipDeleteConfirmation(requireContext())) {
            val detail = buildString {
                // Name-and-size matches are not content matches, so the user is warned first.
                if (reviewModel.scanOptions.nameAndSize) {
                    append("Matched by filename and size only; contents may differ. Review the kept versions before deleting.\n\n")
                }
                append("Your chosen versions will stay.")
                if (permanent) append(" These Recycle Bin copies will be permanently deleted.")
                append("\n\n")
                append(targets.joinToString("\n") { it.media.nameRaw ?: it.media.name })
            }
            requireActivity().showSharedConfirmation(
                if (permanent) "Permanently delete ${targets.size} copies?" else "Move ${targets.size} copies to Recycle Bin?",
                detail,
                if (permanent) "Delete permanently" else "Move to Recycle Bin",
                getString(android.R.string.cancel),
                viewLifecycleOwner,
                "duplicate-delete-confirmation",
            ) { reviewModel.recycle(permanent) }
        } else reviewModel.recycle()
    }
}
