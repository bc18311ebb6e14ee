package app.iso.gk.ui.offcanvas

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.utils.DuplicateResultAdRows
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.obvoto.shared.screens.DuplicateResultBatch
import app.obvoto.shared.screens.DuplicateResultsBatchStrip
import app.obvoto.shared.screens.DuplicateResultsSectionHeading
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet that shows duplicate scan results, the batch strip and the results heading.
 */
class DuplicateFinderSheet : BottomSheetDialogFragment() {

    companion object {
        private const val NO_RECYCLED = -1L
    }

    /**
     * Registered in a property initializer so registration happens before the fragment is created,
     * as the result API requires.
     */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
            onNotificationPermissionResult(allowed)
        }

    private val batchStripState: MutableState<BatchStripState> =
        mutableStateOf(BatchStripState(emptyList(), emptyList()))

    /**
     * Placeholder values until updateBatchRows runs: parent -1, not running, empty.
     */
    private val resultsHeadingState: MutableState<ResultsHeadingState> = mutableStateOf(
        ResultsHeadingState(-1L, showingBatch = false, running = false, empty = true),
    )

    private var resultAds: GridNativeAds? = null
    private var resultList: RecyclerView? = null
    /**
     * Looked up from the session on every access, not cached in the fragment.
     */
    private val model: DuplicateFinderViewModel
        get() = DuplicateScanSession.model(requireActivity().application)

    /** Current duplicate result groups. */
    internal var groups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            (this as ComponentDialog).onBackPressedDispatcher.addCallback(
                this@DuplicateFinderSheet,
                object : OnBackPressedCallback(true) {
                    // The callback is always enabled, so back never goes straight to the default
                    // dismiss.
                    override fun handleOnBackPressed() = finishMinimize()
                },
            )
        }

    private fun finishMinimize() {
        if (!isAdded) return
        val parent = batchParentId()
        // When a batch is selected, back first returns to the parent view and leaves the sheet
        // open. Only a second back press, once the parent is selected, can dismiss it.
        if (DuplicateScanSession.selectedId() != parent) {
            DuplicateScanSession.select(parent)
            return
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
        // versions the sheet dismisses at once.
        val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        if (needsPermission) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            dismiss()
        }
    }

    /** Removes the entry that the compare screen reports as recycled from the scan session. */
    private fun onCompareResult(result: ActivityResult) {
        // A missing result intent or a missing extra both give -1, so only non-negative ids are
        // removed.
        val id = result.data?.getLongExtra("recycledId", NO_RECYCLED) ?: NO_RECYCLED
        if (id >= 0L) {
            DuplicateScanSession.removed(id)
        }
    }

    private fun onNotificationPermissionResult(allowed: Boolean) {
        if (!allowed) {
            Toast.makeText(
                requireContext(),
                "Scan continues. Enable notifications to receive the completion alert.",
                Toast.LENGTH_LONG,
            ).show()
        }
        // Dismisses whether or not the permission was granted. A denial only adds the toast.
        dismiss()
    }

    private fun sharedResultRow(content: @Composable () -> Unit): SharedResultRow = SharedResultRow(content)

    @Composable
    private fun batchStripContent() {
        val state = batchStripState.value
        DuplicateResultsBatchStrip(
            batches = state.batches,
            rows = state.rows,
            onShowAll = { resultList?.smoothScrollToPosition(1) },
            onOpenBatch = { DuplicateScanSession.select(it.toLong()) },
            true,
        ) { slot ->
            val ads = resultAds ?: return@DuplicateResultsBatchStrip
            val context = LocalContext.current
            // Keyed on ads and slot, so the clip frame and ad holder are built once per slot and
            // survive recomposition.
            val holder = remember(ads, slot) {
                val width = dp(300)
                val height = dp(100)
                FrameLayout(context).let { clip ->
                    val holder = ads.create(clip)
                    holder.root.layoutParams = FrameLayout.LayoutParams(width, height)
                    holder.root.contentDescription = "Duplicate results advertisement"
                    clip.addView(holder.root)
                    holder to clip
                }
            }
            // Binds on entry and releases on dispose, so a holder is never left bound after its
            // slot or the ads instance changes.
            DisposableEffect(ads, holder) {
                ads.bind(holder.first, slot, small = true, minHeight = dp(100), forceSlot = true)
                onDispose { ads.release(holder.first) }
            }
            // The factory returns the remembered clip rather than a new view. The modifier matches
            // the 300 by 100 layout params set above.
            AndroidView(factory = { holder.second }, modifier = Modifier.size(300.dp, 100.dp))
        }
    }

    @Composable
    private fun resultsHeadingContent() {
        val state = resultsHeadingState.value
        DuplicateResultsSectionHeading(
            showingBatch = state.showingBatch,
            running = state.running,
            empty = state.empty,
            onShowAll = { DuplicateScanSession.select(state.parentId) },
            true,
        )
    }

    private fun updateBatchRows() {
        val parent = batchParentId()
        val showingBatch = DuplicateScanSession.selectedId() != parent
        // While a single batch is shown, the strip is empty. Otherwise it lists the parent's child
        // requests and leaves out the aggregate "· All batches" request.
        val batchRequests = if (showingBatch) emptyList() else DuplicateScanSession.all()
            .filter { it.parentId == parent && !it.label.endsWith(" · All batches") }
        val batches = batchRequests.map { request ->
            val state = request.model.state.value
            DuplicateResultBatch(
                id = request.id.toString(),
                name = request.label.substringBefore(" · Batch ").substringAfterLast('/'),
                contentDescription = "Open batch ${request.label}",
                groupCount = if (request.historyLoaded) state?.groups?.size ?: 0 else state?.matchCount ?: 0,
                busy = state?.busy == true,
            )
        }.sortedByDescending { it.groupCount }
        val rows = DuplicateResultAdRows.build(
            batchCount = batches.size,
            hasGroups = groups.isNotEmpty(),
            adsEnabled = resultAds?.enabled == true,
            omitted = resultAds?.omitted ?: emptySet(),
        )
        batchStripState.value = BatchStripState(batches, rows)
        val active = model.state.value
        resultsHeadingState.value = ResultsHeadingState(
            parentId = parent,
            showingBatch = showingBatch,
            running = active?.running == true,
            empty = groups.isEmpty(),
        )
    }

    private data class SharedResultRow(
        val content: @Composable () -> Unit,
    )

    private class Holder(val column: LinearLayout) : RecyclerView.ViewHolder(column)
}
