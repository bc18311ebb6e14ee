/*
 * Runs a duplicate-media scan, or reopens one, in a full-screen bottom sheet and lists its result
 * groups for review. Scan state lives in DuplicateScanSession and in the DuplicateFinderViewModel
 * that is currently selected. observeSelected binds to that model, and renderState turns each
 * State into status text, button states and the group list. The results RecyclerView chains a
 * composed batch strip, a composed section heading and one row per group; each group row holds a
 * horizontal list of version cards, and bindVersion builds one such card. While a batched parent
 * scan runs, updatePartialResults loads partial groups through DuplicateScanHistory and shows them
 * instead of the live groups. onCreateView must build the classic views before onViewCreated
 * starts observing, because rendering writes to them.
 */
package app.iso.gk.ui.offcanvas

import android.Manifest
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.custom.MediaFastScrollView
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.DocumentViewerIntents
import app.iso.gk.ui.viewer.DuplicateCompareActivity
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.utils.DocumentKind
import app.iso.gk.utils.DuplicateGroupNavigation
import app.iso.gk.utils.DuplicateMatchGroups
import app.iso.gk.utils.DuplicateResultAdRows
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.DuplicateScanHistory
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.setMediaThumbnail
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.obvoto.shared.screens.DuplicateResultBatch
import app.obvoto.shared.screens.DuplicateResultGroupHeader
import app.obvoto.shared.screens.DuplicateResultsActions
import app.obvoto.shared.screens.DuplicateResultsBatchStrip
import app.obvoto.shared.screens.DuplicateResultsHeader
import app.obvoto.shared.screens.DuplicateResultsSectionHeading
import app.obvoto.shared.screens.DuplicateScanTotals
import app.obvoto.shared.screens.DuplicateVersionLayout
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.MaterialShapeDrawable
import java.text.NumberFormat

/**
 * Scan input reaches the sheet through the plain field input, not through arguments, so a
 * recreated fragment has none; onViewCreated starts a scan only when that field is set.
 */
class DuplicateFinderSheet : BottomSheetDialogFragment() {
    companion object {
        /**
         * Fallback used when the compare result has no recycled id; onCompareResult ignores every
         * negative id.
         */
        private const val NO_RECYCLED = -1L

        /**
         * Guards run in order: file access, a finished media load, then fragment manager state.
         * The loading flag must be exactly false, so a null value counts as still loading. Nothing
         * is shown while state is saved or while a sheet tagged duplicate-finder already exists,
         * so repeated taps open one sheet only.
         */
        fun open(fragment: Fragment, items: List<MediaItemObj>, label: String) {
            if (!FileAccessPrompt.requireAccess(fragment.requireContext(), "finding duplicates")) return
            val app = fragment.requireActivity().application as App
            if (app.libraryViewModel.isLoadingMediaItemsMLD.value != false) {
                Toast.makeText(
                    fragment.requireContext(),
                    "Wait for the full media list to finish loading",
                    Toast.LENGTH_SHORT,
                ).show()
                return
            }
            val manager = fragment.parentFragmentManager
            if (manager.isStateSaved || manager.findFragmentByTag("duplicate-finder") != null) return
            DuplicateFinderSheet().apply {
                // toList makes a new list, so later changes to the caller's list do not widen or
                // shrink the scan scope.
                input = items.toList()
                arguments = Bundle().apply { putString("label", label) }
            }.show(manager, "duplicate-finder")
        }
    }

    /**
     * Registered in property initializers so registration happens before the fragment is created,
     * as the result API requires.
     */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
            onNotificationPermissionResult(allowed)
        }
    /**
     * DuplicateCompareActivity results come back here, and onCompareResult reads a possible
     * recycled id from them.
     */
    private val compare = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onCompareResult(it) }

    /**
     * Looked up on every access, so it follows whichever scan the session has selected; it needs
     * an attached activity and throws without one.
     */
    private val model: DuplicateFinderViewModel
        get() = DuplicateScanSession.model(requireActivity().application)

    /**
     * These states are read by the shared header, strip and action composables; assigning new
     * values recomposes them.
     */
    private val scanTitle = mutableStateOf("")
    private val scanTotals = mutableStateOf(DuplicateScanTotals())
    private val showStopAction = mutableStateOf(false)
    private val showPauseAction = mutableStateOf(false)
    private val batchStripState: MutableState<BatchStripState> = mutableStateOf(BatchStripState())
    private val resultsHeadingState: MutableState<ResultsHeadingState> = mutableStateOf(ResultsHeadingState())

    /**
     * Assigned in onCreateView; reading any of these before then throws.
     */
    private lateinit var status: TextView
    private lateinit var qualityButton: MaterialButton
    private lateinit var matchingInfo: TextView
    private lateinit var allowancePro: Button
    private lateinit var cancel: Button
    private lateinit var pause: Button
    private lateinit var scanAgain: Button
    private lateinit var close: Button
    private lateinit var done: Button
    private lateinit var review: Button
    /**
     * Nullable because onDestroyView drops them while the fragment object can outlive its view.
     */
    private var resultList: RecyclerView? = null
    private var resultsFooter: View? = null
    private var resultAds: GridNativeAds? = null

    // Media items the scan runs over; cleared once the scan was started.
    private var input: List<MediaItemObj>? = null

    /**
     * Batch id whose partial groups were last published with setReviewPreview, or -1 when nothing
     * is published; it is used to clear that preview again.
     */
    private var previewOwner = -1L
    /**
     * These start empty and partialGeneration starts at zero, so nothing partial is held until they
     * are set.
     */
    private var partialSignature: Any? = null
    private var partialGroups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()
    private var partialKeeps: Set<String> = emptySet()
    /**
     * Incremented whenever partial loading is reset or restarted; an async result that captured an
     * older value is discarded.
     */
    private var partialGeneration = 0
    /**
     * Model whose state LiveData is currently observed; observeSelected compares it by identity so
     * it does not subscribe twice to the same model.
     */
    private var observedModel: DuplicateFinderViewModel? = null
    /**
     * Built in observeSelected and cleared in onDestroyView; updatePartialResults calls it after a
     * partial load so new groups show without waiting for another state change.
     */
    private var renderState: ((DuplicateFinderViewModel.State) -> Unit)? = null

    /** Current duplicate result groups. */
    internal var groups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()
    /**
     * Runs parallel to groups: recommended[i] is the model's pick for groups[i], or null.
     * bindVersion indexes it by group index, so it is rebuilt whenever groups is replaced by a
     * different list.
     */
    private var recommended: List<DuplicateFinderViewModel.Entry?> = emptyList()
    /**
     * Snapshot of the keeps, running and busy values from the last render; renderState compares
     * them to decide whether every group row needs a rebind.
     */
    private var lastKeeps: Set<String> = emptySet()
    private var lastRunning = false
    private var lastBusy = false
    /**
     * True while a rerun request is outstanding; it blocks repeated clicks until the rerun
     * callback runs.
     */
    private var rerunPending = false

    // Saved horizontal scroll state of each group's row, keyed by group key.
    private val horizontalPositions = mutableMapOf<String, Parcelable?>()

    /**
     * Composed rows that onCreateView places before the group rows in one ConcatAdapter.
     */
    private val batchStrip = sharedResultRow { batchStripContent() }
    private val resultsHeading = sharedResultRow { resultsHeadingContent() }

    /**
     * Each bind rebuilds the group's column from scratch: composed header, horizontal member list
     * and keep-all button. Stable ids let the list match rows to groups across full rebinds.
     */
    private val rows = object : RecyclerView.Adapter<GroupHolder>() {
        init {
            setHasStableIds(true)
        }

        // The id is the smallest media id in the group, so it stays the same while the group keeps
        // that member. Example: members with ids 42, 17 and 90 give id 17.
        override fun getItemId(position: Int): Long = groups[position].minOf { it.media.id }
        override fun getItemCount() = groups.size
        override fun onCreateViewHolder(parent: ViewGroup, type: Int) = GroupHolder(
            LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), dp(12), dp(8), dp(16))
                layoutParams = RecyclerView.LayoutParams(-1, -2)
            },
        )

        // Saves the horizontal scroll position before the view is reused, then detaches the member
        // adapter and the composed header so the holder no longer refers to the old group.
        override fun onViewRecycled(holder: GroupHolder) {
            holder.savePosition()
            holder.members.adapter = null
            clearGroupChrome(holder.column)
        }

        override fun onBindViewHolder(holder: GroupHolder, index: Int) {
            // Saves under the previous key first, since this holder may have shown a different
            // group before.
            holder.savePosition()
            val group = groups[index]
            val col = holder.column
            // Combines the selected scan id with the smallest fingerprint key, so a saved scroll
            // position applies only to the same group in the same scan. Example: scan 5 with keys
            // b3 and a1 gives 5:a1.
            holder.key = "${DuplicateScanSession.selectedId()}:${group.minOf { it.fingerprint.key }}"
            clearGroupChrome(col)
            val groupCount = groups.size
            // Three cases. With metadata rules, it lists the distinct match reasons between the
            // first entry and each other entry, joined by dots. In name-and-size mode it states
            // that contents were not compared. Any other mode gets a generic line.
            val description =
              if (model.scanOptions.usesMetadataRules) {
                val reasons = group.drop(1).flatMap { other ->
                  DuplicateMatchGroups.reasons(
                    DuplicateMatchGroups.Item(
                      Unit,
                      group.first().media.nameRaw,
                      if (group.first().media.mediaType in 1..3) group.first().media.mediaType else 0,
                      group.first().fingerprint,
                    ),
                    DuplicateMatchGroups.Item(
                      Unit,
                      other.media.nameRaw,
                      if (other.media.mediaType in 1..3) other.media.mediaType else 0,
                      other.fingerprint,
                    ),
                    model.scanOptions.needsContent,
                    true,
                  )
                }.distinct()
                "${reasons.joinToString(" · ")} · Choose which files to keep"
              } else if (model.scanOptions.nameAndSize) "Same filename and byte size · Content not compared"
              else "Likely matches · Choose which versions to keep"
            val compareButton =
                if (group.size >= 2 && (group.all { it.media.isImage } || group.all { it.media.isVideo })) {
                    button("Compare") {
                        val media = group.map { it.media }
                        // stacked is false only when every member is taller than wide; a single
                        // square or landscape member makes it true.
                        val portrait = group.all { it.fingerprint.height > it.fingerprint.width }
                        compare.launch(
                            DuplicateCompareActivity.createIntent(
                                requireContext(),
                                DuplicateScanSession.selectedId(),
                                media,
                                model.state.value?.running == true,
                            ).putExtra("stacked", !portrait),
                        )
                    }.apply { isEnabled = model.state.value?.busy != true }
                } else {
                    null
                }
            val details = text(description, 12f)
            val groupTitle = text("", 18f)
            // The header is composed, but its title, compare button and details stay classic views.
            val header = ComposeView(col.context).apply {
                tag = "duplicate.shared.group.header"
                // Disposed when detached or released from the pool; clearGroupChrome also disposes
                // it before the next bind reuses the column.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    DuplicateResultGroupHeader(
                        index + 1,
                        groupCount,
                        group.size,
                        title = { label, placement ->
                            AndroidView(factory = { groupTitle.apply { text = label } }, modifier = placement)
                        },
                        compare = { compareButton?.let { button -> AndroidView(factory = { button }) } },
                        details = { AndroidView(factory = { details }, modifier = Modifier.fillMaxWidth()) },
                    )
                }
            }
            col.addView(header, LinearLayout.LayoutParams(-1, -2))
            // A new row adapter is made on each bind for this group and holder; onViewRecycled
            // detaches it again.
            holder.members.adapter = GroupRowAdapter(group, this@DuplicateFinderSheet, holder)
            col.addView(holder.members, LinearLayout.LayoutParams(-1, -2))
            // Restored only after the member list has its adapter, so the layout manager can apply
            // the saved position; without a saved position the row starts at its first version.
            horizontalPositions[holder.key]?.let { holder.members.layoutManager?.onRestoreInstanceState(it) }
            col.addView(
                button(if (group.size == 2) "Keep both" else "Keep all in this group") {
                    model.choose(group, null)
                }.apply {
                    // Disabled while busy or running, so keep choices cannot change in the middle
                    // of a scan.
                    isEnabled = model.state.value?.busy != true && model.state.value?.running != true
                },
            )
        }
    }

    /**
     * Back presses go through finishMinimize, not a plain dismiss, so back first returns from a
     * batch view to its parent scan.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            (this as ComponentDialog).onBackPressedDispatcher.addCallback(
                this@DuplicateFinderSheet,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() = finishMinimize()
                },
            )
        }

    /**
     * Three outcomes. With a batch selected, it selects the parent and stays open. On Android 13
     * and later without notification permission, it asks for it and dismisses once answered.
     * Otherwise it dismisses. The scan is not stopped here.
     */
    private fun finishMinimize() {
        // A callback that arrives after the fragment is detached does nothing.
        if (!isAdded) return
        val parent = batchParentId()
        if (DuplicateScanSession.selectedId() != parent) {
            DuplicateScanSession.select(parent)
            return
        }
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
        // A missing result intent and a missing extra both fall back to NO_RECYCLED; id 0 counts
        // as valid because the check is >= 0.
        val id = result.data?.getLongExtra("recycledId", NO_RECYCLED) ?: NO_RECYCLED
        if (id >= 0L) {
            DuplicateScanSession.removed(id)
        }
    }

    /**
     * The sheet is dismissed whether or not permission was granted; a denial only adds a toast.
     */
    private fun onNotificationPermissionResult(allowed: Boolean) {
        if (!allowed) {
            Toast.makeText(
                requireContext(),
                "Scan continues. Enable notifications to receive the completion alert.",
                Toast.LENGTH_LONG,
            ).show()
        }
        dismiss()
    }

    private fun sharedResultRow(content: @Composable () -> Unit) = SharedResultRowAdapter(content)

    @Composable
    private fun batchStripContent() {
        // Reading the state value here makes the strip recompose whenever updateBatchRows assigns
        // a new BatchStripState.
        val state = batchStripState.value
        DuplicateResultsBatchStrip(
            batches = state.batches,
            rows = state.rows,
            onAllResults = { resultList?.smoothScrollToPosition(1) },
            onBatch = { DuplicateScanSession.select(it.toLong()) },
            true,
        ) { slot ->
            val ads = resultAds ?: return@DuplicateResultsBatchStrip
            val context = LocalContext.current
            // The native ad holder and its clip frame are remembered per ads instance and slot, so
            // recomposition reuses the same view instead of creating another.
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
            // Binding follows the composition: when the slot leaves or the holder changes, the
            // bound ad view is recycled.
            DisposableEffect(ads, holder) {
                ads.bind(holder.first, slot, compact = true, rowHeight = dp(100), horizontal = true)
                onDispose { ads.recycle(holder.first) }
            }
            // The composed size matches the 300 by 100 dp pixel size set on the ad root above.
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
            onBackToAll = { DuplicateScanSession.select(state.parentId) },
            true,
        )
    }

    /**
     * Recomputes the batch strip and the results heading from the session. While a batch is shown,
     * no batches are listed; on the parent, every child request except the aggregate one is
     * listed, sorted by group count, largest first.
     */
    private fun updateBatchRows() {
        val parent = batchParentId()
        val showingBatch = DuplicateScanSession.selectedId() != parent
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
        // Ad rows depend on the batch count, whether any groups exist, and which ads are enabled
        // or omitted.
        val rows = DuplicateResultAdRows.build(
            batchCount = batches.size,
            hasResults = groups.isNotEmpty(),
            enabled = resultAds?.enabled == true,
            omitted = resultAds?.omitted ?: emptySet(),
        )
        batchStripState.value = BatchStripState(batches, rows)
        // The heading reads running from the selected model and empty from the groups currently
        // shown.
        val active = model.state.value
        resultsHeadingState.value = ResultsHeadingState(
            parentId = parent,
            showingBatch = showingBatch,
            running = active?.running == true,
            empty = groups.isEmpty(),
        )
    }

    /**
     * Partial groups are kept only while the parent scan is selected and running. In every other
     * case this clears the published preview, bumps the generation so loads in flight are
     * discarded, and empties the partial caches.
     */
    private fun updatePartialResults() {
        val batchId = batchParentId()
        if (DuplicateScanSession.selectedId() != batchId || model.state.value?.running != true) {
            DuplicateScanSession.clearReviewPreview(previewOwner)
            previewOwner = -1
            partialGeneration++
            partialSignature = null
            partialGroups = emptyList()
            partialKeeps = emptySet()
            return
        }
        val all = DuplicateScanSession.all().filter { it.parentId == batchId }
        // Base labels of aggregate entries. Example: Photos · All batches yields Photos, and
        // entries labelled Photos · Batch 1 are then dropped from sources.
        val aggregate = all.filter { it.label.endsWith(" · All batches") }.map { it.label.removeSuffix(" · All batches") }.toSet()
        // Batches already covered by an aggregate entry are skipped
        val sources = all.filter { it.label.endsWith(" · All batches") || !aggregate.contains(it.label.substringBefore(" · Batch ")) }
        // The signature covers each source's id, its history flags and its current state; an
        // unchanged signature means nothing new to load, so the method returns early.
        val signature = batchId to sources.map { listOf(it.id, it.historyLoaded, it.historyPersisted, it.model.state.value) }
        if (signature == partialSignature) return
        partialSignature = signature
        // The generation is captured so the callback can tell whether a newer load or a reset
        // happened meanwhile.
        val generation = ++partialGeneration
        DuplicateScanHistory.partialResults(requireActivity().application, sources) { result ->
            // Ignore results from a stale load or a detached sheet
            if (!isAdded || view == null || generation != partialGeneration || DuplicateScanSession.selectedId() != batchId) return@partialResults
            result.onSuccess { (groups, keeps) ->
                partialGroups = groups
                partialKeeps = keeps
                // A preview published for another batch is cleared before this batch takes
                // ownership.
                if (previewOwner != batchId) DuplicateScanSession.clearReviewPreview(previewOwner)
                previewOwner = batchId
                DuplicateScanSession.setReviewPreview(batchId, groups)
                // Re-renders with the current state so the partial groups appear at once; it does
                // nothing once renderState has been cleared.
                model.state.value?.let(renderState ?: return@onSuccess)
            }
            result.onFailure {
                // Clearing the signature lets the next state change retry the load.
                partialSignature = null
                status.text = "Could not load batch results. Reopen this scan to retry."
            }
        }
    }
    /**
     * Converts dp to whole pixels by truncation. Example: at density 2.75, dp(9) is 24.75 and
     * becomes 24.
     */
    internal fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    private fun text(value: String, size: Float = 14f) =
        TextView(requireContext()).apply { text = value; textSize = size; setPadding(0, dp(4), 0, dp(4)) }


    /**
     * Outlined MaterialButton with mixed-case text that runs the given action on click.
     */
    private fun button(value: String, action: () -> Unit) =
        MaterialButton(requireContext(), null, R.attr.materialButtonOutlinedStyle).apply {
            text = value; isAllCaps = false; setOnClickListener { action() }
        }

    /**
     * Returns the selected request's parentId, or the selected id itself when no request matches
     * or parentId is null. Callers compare the result with selectedId: equal means the parent scan
     * is shown, different means a batch is shown.
     */
    private fun batchParentId(): Long {
        val id = DuplicateScanSession.selectedId()
        val request = DuplicateScanSession.all().firstOrNull { it.id == id }
        return request?.parentId ?: id
    }

    /**
     * Recursively clears the Glide load of every ImageView in the tree, so pending loads do not
     * target views that are being dropped.
     */
    private fun clearImages(view: View) {
        if (view is ImageView) Glide.with(view.context.applicationContext).clear(view)
        if (view is ViewGroup) for (index in 0 until view.childCount) clearImages(view.getChildAt(index))
    }

    private fun resultPanel() = GradientDrawable().apply {
        cornerRadius = dp(16).toFloat()
        // A throwaway View supplies the themed context for the color lookup.
        setColor(MaterialColors.getColor(View(requireContext()), R.attr.colorSurfaceContainer))
    }

    /**
     * Disposes the composed header before the views are removed, so its composition is not left
     * running on a detached view.
     */
    private fun clearGroupChrome(column: LinearLayout) {
        column.findViewWithTag<ComposeView>("duplicate.shared.group.header")?.disposeComposition()
        column.removeAllViews()
    }

    /**
     * Clears Glide loads first, then disposes the composed card and removes every child view.
     */
    internal fun clearVersionCard(column: LinearLayout) {
        clearImages(column)
        column.findViewWithTag<ComposeView>("duplicate.shared.version")?.disposeComposition()
        column.removeAllViews()
    }

    /**
     * Builds one version card from classic views (preview, filename, actions menu, metadata and
     * keep button) and places them through DuplicateVersionLayout inside a ComposeView. groupIndex
     * must be a valid index into recommended, which marks the recommended entry.
     */
    internal fun bindVersion(col: LinearLayout, group: List<DuplicateFinderViewModel.Entry>, groupIndex: Int, entry: DuplicateFinderViewModel.Entry) {
        val row = FrameLayout(requireContext())
        val preview = ImageView(requireContext()).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        // Ignored while the model is busy. Non-PDF documents open in the document viewer and stop
        // there. Everything else clears the viewer's multi-select state and opens the individual
        // viewer for this group at this entry, passing whether the scan is running.
        val openVersion = View.OnClickListener {
            if (model.state.value?.busy == true) return@OnClickListener
            if (entry.media.isPdf) preview.setMediaThumbnail(entry.media)
            else if (DocumentViewerIntents.isDocument(entry.media)) {
                startActivity(DocumentViewerIntents.create(requireContext(), entry.media)); return@OnClickListener
            }
            App.viewerMultiSelectActive = false; App.viewerSelectedMediaIds.clear()
            val active = model.state.value?.running == true
            startActivity(DuplicateGroupNavigation.individualIntent(requireContext(), DuplicateScanSession.selectedId(), group, entry.media, active))
        }
        preview.setOnClickListener(openVersion); row.setOnClickListener(openVersion)
        row.contentDescription = "Open ${entry.media.nameRaw}"; row.isFocusable = true
        preview.contentDescription = "${if (entry.media.isImage) "View" else "Play"} ${entry.media.nameRaw}"; preview.isFocusable = true
        preview.isEnabled = model.state.value?.busy != true
        // Preview source by kind: PDFs get a thumbnail, other documents a kind icon scaled to fit,
        // audio a stock play icon, and images and videos a Glide load.
        if (entry.media.isPdf) preview.setMediaThumbnail(entry.media)
        else if (DocumentViewerIntents.isDocument(entry.media)) {
            preview.scaleType = ImageView.ScaleType.CENTER_INSIDE
            preview.setImageResource(DocumentKind.of(entry.media.mimeType, entry.media.nameRaw)?.icon ?: R.drawable.ic_file_text)
        }
        else if (entry.media.isAudio) preview.setImageResource(android.R.drawable.ic_media_play)
        else Glide.with(this).load(entry.media.uri)
            .frame(entry.fingerprint.duration * 500L).override(dp(280), dp(210)).into(preview)
        // Falls back to the display name when the raw name is null.
        val filename = entry.media.nameRaw ?: entry.media.name
        val filenameView = text(filename).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
        filenameView.contentDescription = "Copy filename $filename"
        filenameView.isClickable = true; filenameView.isFocusable = true
        // Tapping the name copies it to the clipboard as plain text and shows a success message.
        filenameView.setOnClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Filename", filename))
            DuplicateScanCompletion.success("Filename copied")
        }
        val fileActions = ImageButton(requireContext()).apply {
            setImageResource(R.drawable.ic_more)
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            imageTintList = ColorStateList.valueOf(MaterialColors.getColor(this, R.attr.colorOnSurface))
            contentDescription = "File actions for $filename"
            setOnClickListener {
                PopupMenu(requireContext(), it).apply {
                    // Rename is disabled while busy or running; a non-null renamed result is
                    // reported to the session under the media id.
                    menu.add("Rename").isEnabled = model.state.value?.busy != true && model.state.value?.running != true
                    setOnMenuItemClickListener {
                        SelectionActions.renameMediaWithResult(this@DuplicateFinderSheet, listOf(entry.media)) { renamed ->
                            if (renamed != null) DuplicateScanSession.renamed(entry.media.id, renamed)
                        }
                        true
                    }
                }.show()
            }
        }
        val f = entry.fingerprint
        val metadataRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setOnClickListener(openVersion)
        }
        metadataRow.addView(text(entry.media.folderPath ?: entry.media.folderName.orEmpty(), 12f).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.MIDDLE })
        // Metadata-only scans and documents show just the size. Audio shows whole seconds and
        // size. Images and videos show dimensions and size, then seconds or Photo, plus
        // Recommended when this entry is the group's pick. Example: 4000 × 3000 · size, then Photo
        // · Recommended.
        metadataRow.addView(text(if (model.scanOptions.metadataOnly || DocumentViewerIntents.isDocument(entry.media)) Formatter.formatFileSize(requireContext(), f.size) else if (f.audio) "Audio · ${f.duration / 1000}s · ${Formatter.formatFileSize(requireContext(), f.size)}" else "${f.width} × ${f.height} · ${Formatter.formatFileSize(requireContext(), f.size)}\n${if (entry.media.isVideo) "${f.duration / 1000}s" else "Photo"}${if (entry == recommended[groupIndex]) " · Recommended" else ""}", 12f), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val reason = model.keeperReason(entry)
        if (reason != null) {
            metadataRow.addView(text("Recommended: $reason", 12f))
        }
        val sample = model.qualitySamples[f.key]
        if (sample != null) metadataRow.addView(text(sample, 12f))
        // While running, keep state comes from the partial keeps loaded for the batch; otherwise
        // it comes from the model.
        metadataRow.addView(text(if (f.key in (if (model.state.value?.running == true) partialKeeps else model.keeps)) "Kept" else "Copy to delete", 13f))
        val keep = button(if (f.key in (if (model.state.value?.running == true) partialKeeps else model.keeps)) "✓ Keep" else "Keep instead") { model.choose(group, entry) }
        // Keep is disabled while busy or running, matching the keep-all button on the group row.
        keep.isEnabled = model.state.value?.busy != true && model.state.value?.running != true
        keep.isSelected = f.key in model.keeps
        keep.contentDescription = "Keep $filename"
        // The color is resolved from the classic view before composition, because the composable
        // receives a plain Color.
        val cardBackground = Color(MaterialColors.getColor(row, R.attr.colorSurfaceContainer))
        row.addView(
            ComposeView(row.context).apply {
                tag = "duplicate.shared.version"
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    bindVersionRowContent(
                        cardBackground,
                        preview,
                        filenameView,
                        fileActions,
                        metadataRow,
                        keep,
                    )
                }
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        )
        col.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    // Lays out one duplicate version row by hosting the existing views (preview,
    // file name, file actions, metadata and keep button) inside the shared layout.
    @Composable
    private fun bindVersionRowContent(
        background: Color,
        preview: ImageView,
        filenameView: TextView,
        fileActions: ImageButton,
        metadataRow: LinearLayout,
        keep: MaterialButton,
    ) {
        DuplicateVersionLayout(
            background,
            Modifier.fillMaxWidth(),
            PaddingValues(start = 4.dp, top = 8.dp, end = 4.dp),
            { AndroidView(factory = { _ -> preview }, modifier = Modifier.fillMaxSize()) },
            { AndroidView(factory = { _ -> filenameView }, modifier = Modifier.fillMaxWidth()) },
            {
                AndroidView(
                    factory = { _ -> fileActions },
                    modifier = Modifier.size(48.dp),
                )
            },
            {
                AndroidView(factory = { _ -> metadataRow }, modifier = Modifier.fillMaxWidth())
            },
            { AndroidView(factory = { _ -> keep }) },
        )
    }

    /**
     * Builds the whole view tree in code: a toolbar holding the composed header, a padded page
     * with status, matching info, quality button and results list, and a footer of composed
     * actions. The views assigned here are the ones renderState later updates.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val page =
            LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), dp(8), dp(12), dp(16))
            }
        val outer =
            LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
            }
        val footer =
            LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, dp(12), dp(16))
            }
        val typedValue = TypedValue()
        // Uses the theme's action bar size, or 56 dp when the attribute is not resolved.
        val toolbarHeight =
            if (requireContext().theme.resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
                TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
            } else {
                dp(56)
            }
        val toolbar =
            com.google.android.material.appbar.MaterialToolbar(requireContext()).apply {
                id = R.id.toolbar
                ExpandedHeaderActions.applyPageBackground(this)
                setNavigationIcon(R.drawable.ic_go_back)
                setNavigationContentDescription("Back")
                setNavigationOnClickListener { finishMinimize() }
                // The plus item opens a DuplicateFoldersSheet unless one tagged duplicate-folders
                // is already present.
                menu.add("New duplicate scan").apply {
                    setIcon(R.drawable.ic_plus)
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    icon?.setTint(
                        MaterialColors.getColor(
                            requireContext(),
                            R.attr.colorOnSurface,
                            0xFFFFFFFF.toInt()
                        )
                    )
                    setOnMenuItemClickListener {
                        if (parentFragmentManager.findFragmentByTag("duplicate-folders") == null) {
                            DuplicateFoldersSheet().show(
                                parentFragmentManager,
                                "duplicate-folders"
                            )
                        }
                        true
                    }
                }
                addView(
                    ComposeView(context).apply {
                        // Disposed with the view tree lifecycle rather than on detach, since the
                        // toolbar stays for the life of the view.
                        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                        setContent {
                            SharedAndroidTheme(this) {
                                DuplicateResultsHeader(
                                    scanTitle.value,
                                    scanTotals.value,
                                    ::onScanAgainClick,
                                    Modifier.fillMaxWidth()
                                )
                            }
                        }
                    },
                    Toolbar.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL)
                )
            }
        outer.addView(toolbar, LinearLayout.LayoutParams(-1, toolbarHeight))
        // The page takes all remaining height with weight 1; the toolbar has a fixed height and
        // the footer wraps its content.
        outer.addView(page, LinearLayout.LayoutParams(-1, 0, 1f))
        outer.addView(footer, LinearLayout.LayoutParams(-1, -2))
        status =
            text("").apply {
                // The shared header owns heading, summary, and refresh; Android keeps scanner status separate.
                setPadding(dp(12), dp(8), dp(12), dp(8))
                background = resultPanel()
            }
        page.addView(status)
        matchingInfo = text("", 12f).apply { page.addView(this) }
        qualityButton =
            button("Analyze quality (optional)") { onQualityClick() }
                .also(page::addView)
        // Its callback refreshes the batch rows whenever the available ads change;
        // onBatchRowsChanged skips this once the view is gone.
        resultAds =
            GridNativeAds(requireContext(), AdPlacement.DUPLICATE_RESULTS) { onBatchRowsChanged() }
        val list =
            RecyclerView(requireContext()).apply {
                id = R.id.recyclerView
                layoutManager = LinearLayoutManager(context)
                // With no item animator, the full notifyDataSetChanged rebinds used by renderState
                // do not animate.
                itemAnimator = null
                adapter = ConcatAdapter(batchStrip, resultsHeading, rows)
                // Lift the footer while the list is scrolled away from its top.
                addOnScrollListener(
                    object : RecyclerView.OnScrollListener() {
                        // The footer gets 8 dp elevation while the list is scrolled away from its
                        // top, and none at the top.
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            footer.elevation =
                                if (recyclerView.computeVerticalScrollOffset() > 0) {
                                    8f * footer.resources.displayMetrics.density
                                } else {
                                    0f
                                }
                        }
                    }
                )
            }
        resultList = list
        // Keep the position control on the right edge of the list.
        page.addView(
            FrameLayout(requireContext()).apply {
                addView(list, FrameLayout.LayoutParams(-1, -1))
                addView(
                    MediaFastScrollView(context).apply { alwaysShowWhenScrollable = true },
                    FrameLayout.LayoutParams(dp(48), -1, Gravity.RIGHT)
                )
            },
            LinearLayout.LayoutParams(-1, 0, 1f)
        )
        // Hidden here; renderState shows it only when the scan size exceeds the configured byte
        // limit.
        allowancePro = button("obvoTo Pro · Coming soon", ::showProAllowance).apply {
            contentDescription = "View unlimited duplicate scans with obvoTo Pro"
            visibility = View.GONE
            footer.addView(this, LinearLayout.LayoutParams(-1, -2))
        }
        review = button("Delete") { onReviewClick() }.apply {
            backgroundTintList =
                android.content.res.ColorStateList.valueOf(
                    androidx.core.content.ContextCompat.getColor(requireContext(), R.color.action_delete)
                )
            setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.on_destructive_action))
        }
        cancel = button("Stop") { onStopClick() }.apply {
            backgroundTintList =
                android.content.res.ColorStateList.valueOf(
                    androidx.core.content.ContextCompat.getColor(requireContext(), R.color.action_stop)
                )
            setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.on_destructive_action))
        }
        // renderState rewrites the pause label and enabled state on every state change.
        pause = button("Pause scan") { onPauseClick() }
        scanAgain = button("Find duplicates again") { onScanAgainClick() }
        close = button("Close") { onCloseClick() }
        done = button("Done") { onDoneClick() }.apply {
            backgroundTintList = android.content.res.ColorStateList.valueOf(
                MaterialColors.getColor(this, R.attr.colorPrimary)
            )
            setTextColor(MaterialColors.getColor(this, R.attr.colorOnPrimary))
        }
        val completionHelp = text("Done marks reviewed; Close leaves it for later.", 12f).apply {
            gravity = Gravity.CENTER
        }
        // DuplicateResultsActions decides which buttons appear from showStopAction and
        // showPauseAction; the classic buttons are hosted unchanged through AndroidView.
        footer.addView(
            ComposeView(footer.context).apply {
                tag = "duplicate.shared.results.actions"
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    DuplicateResultsActions(
                        showStop = showStopAction.value,
                        showPause = showPauseAction.value,
                        stop = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { cancel },
                                modifier = modifier
                            )
                        },
                        pause = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { pause },
                                modifier = modifier
                            )
                        },
                        scanAgain = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { scanAgain },
                                modifier = modifier
                            )
                        },
                        review = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { review },
                                modifier = modifier
                            )
                        },
                        close = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { close },
                                modifier = modifier
                            )
                        },
                        done = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { done },
                                modifier = modifier
                            )
                        },
                        explanation = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { completionHelp },
                                modifier = modifier
                            )
                        }
                    )
                }
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        // Kept so observeSelected can make the footer visible once a model is bound.
        resultsFooter = footer
        // Only bottom padding is applied, keeping the footer clear of the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(outer) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(bottom = bars.bottom)
            insets
        }
        return outer
    }

    /**
     * Captures the model so a callback that arrives after another scan was selected, or after the
     * view is gone, changes nothing. Otherwise it recomputes recommended for every group, rebinds
     * all rows and restores the button.
     */
    private fun onQualityClick() {
        qualityButton.isEnabled = false
        qualityButton.text = "Analyzing samples…"
        val target = model
        target.analyzeQuality {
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
        // Cancels the selected scan through the session; the UI updates when the state change
        // arrives.
        DuplicateScanSession.cancelSelected()
    }

    /**
     * Acts as a toggle: a paused scan resumes after a file access check, with a toast when the
     * session cannot resume; any other state is paused.
     */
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

    /**
     * rerunPending blocks double submission. The button is enabled again only in the callback, and
     * only if the model is not busy; with the view gone, only the flag is reset.
     */
    private fun onScanAgainClick() {
        if (rerunPending) return
        if (!FileAccessPrompt.requireAccess(requireContext(), "finding duplicates")) return
        rerunPending = true
        scanAgain.isEnabled = false
        DuplicateScanSession.rerun(requireActivity().application, DuplicateScanSession.selectedId()) { error ->
            rerunPending = false
            if (view != null) {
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
        // The sheet closes only when the session accepts marking the scan done; otherwise it stays
        // open.
        if (DuplicateScanSession.markDone(DuplicateScanSession.selectedId())) finishMinimize()
    }

    private fun applySystemBarInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, 0, bars.right, 0)
        return insets
    }

    /**
     * Forces the sheet to full screen: expanded, collapse skipped, not draggable, square corners.
     * It then requests insets again so the bottom padding listener runs for the new size.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let { sheet ->
            sheet.layoutParams = sheet.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            BottomSheetBehavior.from(sheet).apply {
                // Width and height limits are set to the display size so the behavior does not cap
                // the sheet below full screen.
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
            ViewCompat.requestApplyInsets(sheet)
        }
    }

    /**
     * Observes session changes first, so a model gets bound, then starts a scan only for a fresh
     * open: input is set and the model is uninitialized or covers other items. A failed start
     * shows the session's unavailable message. input is cleared afterwards.
     */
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
        // Shown when the sheet is reopened without input and no scan exists.
        if (!model.initialized && input == null) status.text = "Reopen Find duplicates to start a scan."
        input = null
    }

    /**
     * Runs on every session change. The title always updates, but rebinding happens only when the
     * selected model changes: quality analysis on the old model is cancelled, its observers
     * removed, a new renderState built, partial caches reset and the new model's state observed.
     */
    private fun observeSelected(view: View) {
        scanTitle.value = DuplicateScanSession.label
        if (observedModel === model) return
        resultsFooter?.isVisible = true
        observedModel?.cancelQualityAnalysis()
        observedModel?.state?.removeObservers(viewLifecycleOwner)
        observedModel = model
        // Renders a State into every control in a fixed order: matching text, quality button,
        // displayed groups, status, totals, list rebind, delete label, batch rows, then footer
        // button states.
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
            // The quality button shows only when the scan is not running and groups exist; it
            // stays disabled while busy or while analysis runs.
            qualityButton.isVisible = !s.running && s.groups.isNotEmpty()
            qualityButton.isEnabled = !s.busy && !model.analyzingQuality
            qualityButton.text = if (model.analyzingQuality) "Analyzing samples…" else "Analyze quality (optional)"
            // While the parent scan is running, partial groups replace the model's groups; a batch
            // view or a scan that is not running shows the model's groups.
            val displayedGroups = if (s.running && DuplicateScanSession.selectedId() == batchParentId()) partialGroups
            else s.groups
            // Marking reviewed is posted to a later frame and checked again there, so a completion
            // that arrives while the sheet is not resumed is not marked.
            if (s.completed && isResumed) view.post { if (isResumed) DuplicateScanSession.markReviewed(DuplicateScanSession.selectedId()) }
            status.text = if (s.running) {
                // Each group contributes its size minus one. Example: groups of 3 and 2 give 3
                // live copies; the larger of that and likelyCopies is shown.
                val liveCopies = displayedGroups.sumOf { group -> (group.size - 1).coerceAtLeast(0) }
                // The running count suffix is cut from the message and replaced by the larger
                // count on its own line.
                s.message.substringBefore(" · ${s.likelyCopies} likely duplicates so far") +
                    "\n${maxOf(s.likelyCopies, liveCopies)} likely duplicates"
            } else s.message
            scanTotals.value = currentScanTotals()
            val maxSize = ReleaseCapabilities.limits.duplicateBytes
            // Shown only when a byte limit exists and the summed size exceeds it; an unknown size
            // counts as 0.
            allowancePro.isVisible = maxSize != null && (model.sizeSummary?.bytes ?: 0L) > maxSize
            // Any change in groups, running, busy or keeps triggers a full rebind below.
            val changed = groups != displayedGroups || lastRunning != s.running || lastBusy != s.busy || lastKeeps != model.keeps
            // Recomputed only when a different list instance arrives, keeping recommended aligned
            // with groups.
            if (groups !== displayedGroups) recommended = displayedGroups.map(model::recommended)
            groups = displayedGroups
            lastRunning = s.running
            lastBusy = s.busy
            if (changed) {
                // A copy of keeps is stored so that later changes to the model's set are still
                // detected by the comparison above.
                lastKeeps = model.keeps.toSet()
                rows.notifyDataSetChanged()
            }
            val visibleKeeps = if (s.running) partialKeeps else model.keeps
            // Every entry whose key is not kept counts as a copy to delete. Example: a group of 3
            // with one kept entry adds 2.
            val copies = groups.asSequence().flatten().filter { it.fingerprint.key !in visibleKeeps }
            val fromBatch = DuplicateScanSession.selectedId() != batchParentId()
            // On the parent the label reads Delete all N copies with the total size; on a batch it
            // reads Delete N copies from this batch.
            review.text =
                "Delete ${if (fromBatch) "" else "all "}${copies.count()} copies" +
                    (if (fromBatch) " from this batch" else "") + " · " + Formatter.formatFileSize(requireContext(), copies.sumOf { it.media.size })
            updateBatchRows()
            // Delete is enabled only when the scan is idle and at least one copy exists.
            review.isEnabled = !s.running && !s.busy && copies.any()
            // Stop shows while busy, running or queued; pause shows only while running.
            showStopAction.value = s.busy || s.running || DuplicateScanSession.selectedQueued()
            showPauseAction.value = s.running
            // Label priority: queued to resume, then paused, then pausing, then the default.
            pause.text = when {
                s.resumeQueued -> "Queued to resume"
                s.paused -> "Resume scan"
                s.pausing -> "Saving…"
                else -> "Pause scan"
            }
            pause.isEnabled = !s.pausing && !s.resumeQueued
            // Done needs an idle model and a session request marked finished.
            done.isEnabled = !s.running && !s.busy && DuplicateScanSession.request(
                DuplicateScanSession.selectedId(),
                false,
            )?.finished == true
            scanAgain.isEnabled = !s.busy && !rerunPending
            isCancelable = true
            close.isEnabled = true
        }
        // Partial caches from the previous model are dropped before the new model's first state
        // arrives.
        partialSignature = null
        partialGroups = emptyList()
        partialKeeps = emptySet()
        // Each state change first refreshes partial results, which may start an async load, then
        // renders with the state.
        model.state.observe(viewLifecycleOwner) { s ->
            updatePartialResults()
            renderState?.invoke(s!!)
        }
    }

    /**
     * Releases everything tied to the view: cancels quality analysis, detaches the adapter, closes
     * ads, clears the published preview and bumps partialGeneration so pending partial loads are
     * discarded. It also resets composable states so the next view starts empty.
     */
    override fun onDestroyView() {
        observedModel?.cancelQualityAnalysis()
        resultList?.adapter = null
        resultList = null
        resultsFooter = null
        resultsHeadingState.value = ResultsHeadingState()
        showStopAction.value = false
        showPauseAction.value = false
        resultAds?.close()
        resultAds = null
        batchStripState.value = BatchStripState()
        DuplicateScanSession.clearReviewPreview(previewOwner)
        previewOwner = -1L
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
    internal class Holder(val column: LinearLayout) : RecyclerView.ViewHolder(column)

    /**
     * The horizontal member list is created once per holder and added back into the column on each
     * bind. A view cache size of 0 keeps no off-screen version cards.
     */
    internal inner class GroupHolder(val column: LinearLayout) : RecyclerView.ViewHolder(column) {
        var key: String = ""
        val members = RecyclerView(column.context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemAnimator = null
            setItemViewCacheSize(0)
            contentDescription = "Swipe duplicate versions left or right"
        }
        /**
         * Skips holders never bound (empty key) and empty rows, so a row without children does not
         * overwrite a saved position.
         */
        fun savePosition() {
            if (key.isNotEmpty() && members.childCount > 0) {
                horizontalPositions[key] = members.layoutManager?.onSaveInstanceState()
            }
        }
    }

    /**
     * Opens the sheet once: not while state is saved, and not while one tagged obvoto-pro is
     * showing.
     */
    internal fun showProAllowance() {
        val manager = parentFragmentManager
        if (!manager.isStateSaved && manager.findFragmentByTag("obvoto-pro") == null) {
            ProSheet().show(manager, "obvoto-pro")
        }
    }

    private fun currentScanTotals(): DuplicateScanTotals {
        val size = model.sizeSummary ?: return DuplicateScanTotals(
            size = when {
                model.state.value?.running == true -> "Calculating size…"
                model.initialized -> "Size unavailable"
                else -> "Calculating size…"
            },
            filesAndBytes = null,
        )
        val number = NumberFormat.getIntegerInstance()
        val label = if (model.isResumedSizeSummary) "Resumed" else "Scan size"
        return DuplicateScanTotals(
            size = "$label ${Formatter.formatFileSize(requireContext(), size.bytes)}",
            filesAndBytes = "${number.format(size.files)} ${if (size.files == 1) "file" else "files"} · " +
                "${number.format(size.bytes)} bytes",
        )
    }

    /**
     * Lists totals, the free allowance when a limit exists, the unknown-size count, an
     * over-allowance note and a testing note in a dialog; the extra button appears only when over
     * the allowance.
     */
    internal fun showScanTotals() {
        val size = model.sizeSummary
        val limit = ReleaseCapabilities.limits.duplicateBytes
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

    /**
     * Each time the sheet resumes, the selected scan is marked reviewed.
     */
    override fun onResume() {
        super.onResume()
        DuplicateScanSession.markReviewed(DuplicateScanSession.selectedId())
    }

    /**
     * Deletes every non-kept entry in the groups shown. It returns without acting while running or
     * busy, when nothing is left to delete, or without file access. The model is captured so the
     * confirmed action recycles on the reviewed model even if the selection changes before
     * confirming.
     */
    private fun reviewCopies() {
        val reviewModel = model
        if (reviewModel.state.value?.let { it.running || it.busy } == true) return
        val targets = groups.flatten().filterNot { it.fingerprint.key in reviewModel.keeps }
        if (targets.isEmpty()) return
        if (!FileAccessPrompt.requireAccess(requireContext(), "deleting duplicate copies")) return
        // Permanent when any target is already in the recycle bin; such a deletion always shows
        // the confirmation.
        val permanent = targets.any { RecycleBinUtil.isRecycleBinMedia(it.media) }
        // Permanent deletion always asks, even when confirmations are turned off.
        if (permanent || !SettingsSharedPrefs.shouldSkipDeleteConfirmation(requireContext())) {
            val detail = buildString {
                // Name-and-size matches get a warning that contents may differ, placed ahead of
                // the list of file names.
                if (reviewModel.scanOptions.nameAndSize) {
                    append("Matched by filename and size only; contents may differ. Review the kept versions before deleting.\n\n")
                }
                append("Your chosen versions will stay.")
                if (permanent) append(" These Recycle Bin copies will be permanently deleted.")
                append("\n\n")
                append(targets.joinToString("\n") { it.media.nameRaw ?: it.media.name })
            }
            showSharedConfirmation(requireActivity(),
                if (permanent) "Permanently delete ${targets.size} copies?" else "Move ${targets.size} copies to Recycle Bin?",
                detail,
                if (permanent) "Delete permanently" else "Move to Recycle Bin",
                getString(android.R.string.cancel),
                viewLifecycleOwner,
                "duplicate-delete-confirmation",
            ) { reviewModel.recycle(permanent) }
        } else reviewModel.recycle()
    }

    /**
     * The defaults give an empty strip, the same state onDestroyView restores.
     */
    private data class BatchStripState(
        val batches: List<DuplicateResultBatch> = emptyList(),
        val rows: List<DuplicateResultAdRows.Row> = emptyList(),
    )

    /**
     * The defaults give a non-batch, idle, empty heading; parentId -1 is used until
     * updateBatchRows sets the real parent.
     */
    private data class ResultsHeadingState(
        val parentId: Long = -1L,
        val showingBatch: Boolean = false,
        val running: Boolean = false,
        val empty: Boolean = true,
    )
}
