package app.iso.gk.ui.offcanvas

import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.os.Bundle
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.obvoto.shared.screens.DuplicateScanTotals
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.MaterialShapeDrawable

class DuplicateFinderSheet : BottomSheetDialogFragment() {
    private lateinit var status: TextView
    private lateinit var matchingInfo: TextView
    private val rows = DuplicateFinderRows(
        groups = { groups },
        keeps = { model.keeps },
        recommended = { recommended },
        itemChecked = { entry, checked ->
            model.setKeep(entry, checked)
            rows.notifyItemChanged(groups.indexOfFirst { group -> group.contains(entry) })
        },
)
    private val scanTitle = mutableStateOf("")
    private val scanTotals = mutableStateOf(DuplicateScanTotals())
    private var partialGroups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()
    private var partialKeeps: Set<String> = emptySet()
    private lateinit var qualityButton: MaterialButton
    private val showStopAction = mutableStateOf(false)
    private val showPauseAction = mutableStateOf(false)
    private lateinit var close: Button
    private lateinit var pause: Button
    private lateinit var scanAgain: Button
    private lateinit var done: Button
    internal var groups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()
    private lateinit var allowancePro: Button
    private var input: List<MediaItemObj>? = null
    private lateinit var review: Button
    private var observedModel: DuplicateFinderViewModel? = null
    private var renderState: ((DuplicateFinderViewModel.State) -> Unit)? = null
    private var partialSignature: Any? = null
    private var resultsFooter: View? = null
    private var rerunPending = false
    private var recommended: List<DuplicateFinderViewModel.Entry>? = null
    private var lastRunning = false
    private var lastBusy = false
    private var lastKeeps: Set<String>? = null

    private fun onQualityClick() {
        qualityButton.isEnabled = false
        qualityButton.text = "Analyzing samples…"
        val target = model
        target.analyzeQuality {
            // The selected model can change while analysis runs, so a result is applied only if
            // the view still exists and the same model is selected.
            if (view != null && model === target) {
                recommended = groups.map(target::recommended)
                rows.notifyDataSetChanged()
                qualityButton.isEnabled = true
                qualityButton.text = "Analyze quality (optional)"
            }
        }
    }

    private fun onBatchRowsChanged() {
        if (view != null) updateBatchRows()
    }

    private fun onReviewClick() {
        reviewCopies()
    }

    private fun onStopClick() {
        DuplicateScanSession.cancelSelected()
    }

    private fun onPauseClick() {
        if (model.state.value?.paused == true) {
            if (!FileAccessPrompt.requireAccess(requireContext(), "resuming this scan")) return
            if (!DuplicateScanSession.resumeSelected()) {
                Toast.makeText(
                    requireContext(),
                    DuplicateScanSession.unavailableMessage(requireContext()),
                    Toast.LENGTH_LONG,
                ).show()
            }
        } else {
            DuplicateScanSession.pauseSelected()
        }
    }

    private fun onScanAgainClick() {
        // This blocks repeat taps until the rerun callback clears the flag.
        if (rerunPending) return
        if (!FileAccessPrompt.requireAccess(requireContext(), "finding duplicates")) return
        rerunPending = true
        scanAgain.isEnabled = false
        DuplicateScanSession.rerun(requireActivity().application, DuplicateScanSession.selectedId()) { error ->
            rerunPending = false
            if (view != null) {
                // The button is re-enabled only if the model is not busy.
                scanAgain.isEnabled = model.state.value?.busy != true
                if (error != null) {
                    Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun onCloseClick() {
        finishMinimize()
    }

    private fun onDoneClick() {
        // The sheet closes only if the session accepted the done mark.
        if (DuplicateScanSession.markDone(DuplicateScanSession.selectedId())) finishMinimize()
    }

    private fun applySystemBarInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Only side insets become padding. The top and bottom stay 0.
        v.setPadding(bars.left, 0, bars.right, 0)
        return insets
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let { sheet ->
            sheet.layoutParams = sheet.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            // The sheet fills the screen, opens expanded and cannot be dragged or collapsed.
            BottomSheetBehavior.from(sheet).apply {
                maxWidth = resources.displayMetrics.widthPixels
                maxHeight = resources.displayMetrics.heightPixels
                skipCollapsed = true
                isDraggable = false
                state = BottomSheetBehavior.STATE_EXPANDED
            }
            (sheet.background as? MaterialShapeDrawable)?.let { background ->
                background.shapeAppearanceModel =
                    background.shapeAppearanceModel.toBuilder().setAllCornerSizes(0f).build()
            }
            // This re-dispatches insets so the padding matches the new full-screen size.
            ViewCompat.requestApplyInsets(sheet)
        }
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        DuplicateScanSession.changes.observe(viewLifecycleOwner) {
            observeSelected(view)
        }
        input?.let { items ->
            if (!model.initialized || !DuplicateScanSession.sameScope(items)) {
                if (!DuplicateScanSession.start(requireActivity().application, items, arguments?.getString("label") ?: "Media")) {
                    Toast.makeText(
                        requireContext(),
                        DuplicateScanSession.unavailableMessage(requireContext()),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
        if (!model.initialized && input == null) status.text = "Reopen Find duplicates to start a scan."
        // The input is cleared so a recreated view does not start the scan again.
        input = null
    }

    private fun observeSelected(view: View) {
        scanTitle.value = DuplicateScanSession.label
        // The title refreshes on every session change, but rebinding happens only when the
        // selected model itself changes.
        if (observedModel === model) return
        resultsFooter?.isVisible = true
        // The previous model's analysis is cancelled and its observers removed, so its late
        // results and states cannot render into this sheet.
        observedModel?.cancelQualityAnalysis()
        observedModel?.state?.removeObservers(viewLifecycleOwner)
        observedModel = model
        renderState = renderState@{ s ->
            matchingInfo.text = when {
                model.scanOptions.nameOrSize && !model.scanOptions.combined ->
                    "Same name or same size · Contents are not compared."
                model.scanOptions.combined ->
                    "Content, name, and size checked together · Any match is included. Review the match reason before choosing keepers."
                model.scanOptions.nameAndSize ->
                    "Same name + same size · Contents are not compared."
                else ->
                    "Same content · Photo/video recommendations use resolution. Audio starts with the larger file; listen before choosing."
            }
            qualityButton.isVisible = !s.running && s.groups.isNotEmpty()
            qualityButton.isEnabled = !s.busy && !model.analyzingQuality
            // While the batch parent is running, the partial groups are shown instead of the
            // model's groups.
            val displayedGroups = if (s.running && DuplicateScanSession.selectedId() == batchParentId()) partialGroups
            else s.groups
            // The posted action runs later, so isResumed is checked again before marking the scan
            // reviewed.
            if (s.completed && isResumed) view.post { if (isResumed) DuplicateScanSession.markReviewed(DuplicateScanSession.selectedId()) }
            status.text = if (s.running) {
                // Each group of n entries has n - 1 copies: groups of 3 and 2 give 3. The max
                // keeps the count from dropping below the one the scan reported.
                val liveCopies = displayedGroups.sumOf { group -> (group.size - 1).coerceAtLeast(0) }
                // The "so far" suffix is cut from the message and the count goes on its own line.
                s.message.substringBefore(" · ${s.likelyCopies} likely duplicates so far") +
                    "\n${maxOf(s.likelyCopies, liveCopies)} likely duplicates"
            } else s.message
            scanTotals.value = currentScanTotals()
            val maxSize = ReleaseCapabilities.limits.duplicateBytes
            // A null limit means no cap. A missing size summary counts as 0 bytes.
            allowancePro.isVisible = maxSize != null && (model.sizeSummary?.bytes ?: 0L) > maxSize
            // This is computed before the fields below are overwritten. It compares by equality,
            // while the recommendations below are redone only when the list instance changes.
            val changed = groups != displayedGroups || lastRunning != s.running || lastBusy != s.busy || lastKeeps != model.keeps
            if (groups !== displayedGroups) recommended = displayedGroups.map(model::recommended)
            groups = displayedGroups
            lastRunning = s.running
            lastBusy = s.busy
            if (changed) {
                // A copy is stored, so a later in-place change to the model's keeps still counts
                // as a change.
                lastKeeps = model.keeps.toSet()
                rows.notifyDataSetChanged()
            }
            // During a run, keep marks come from the partial results, not the model.
            val visibleKeeps = if (s.running) partialKeeps else model.keeps
            // This sequence is lazy, so count, sumOf and any each filter the groups again.
            val copies = groups.asSequence().flatten().filter { it.fingerprint.key !in visibleKeeps }
            val fromBatch = DuplicateScanSession.selectedId() != batchParentId()
            review.text =
                "Delete ${if (fromBatch) "" else "all "}${copies.count()} copies" +
                    (if (fromBatch) " from this batch" else "") + " · " + Formatter.formatFileSize(requireContext(), copies.sumOf { it.media.size })
            updateBatchRows()
            review.isEnabled = !s.running && !s.busy && copies.any()
            // Stop also shows while this scan is only queued.
            showStopAction.value = s.busy || s.running || DuplicateScanSession.selectedQueued()
            showPauseAction.value = s.running
            pause.text = when {
                s.resumeQueued -> "Queued to resume"
                s.paused -> "Resume scan"
                s.pausing -> "Saving…"
                else -> "Pause scan"
            }
            pause.isEnabled = !s.pausing && !s.resumeQueued
            done.isEnabled = !s.running && !s.busy && DuplicateScanSession.request(
                DuplicateScanSession.selectedId(),
                false,
            )?.finished == true
            scanAgain.isEnabled = !s.busy && !rerunPending
            isCancelable = true
            close.isEnabled = true
        }
        // Partial results belong to the previous model, so they are reset before observing the new
        // one.
        partialSignature = null
        partialGroups = emptyList()
        partialKeeps = emptySet()
        model.state.observe(viewLifecycleOwner) { s ->
            updatePartialResults()
            renderState?.invoke(s!!)
        }
    }

}
