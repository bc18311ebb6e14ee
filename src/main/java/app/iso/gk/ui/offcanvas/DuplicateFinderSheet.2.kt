package app.iso.gk.ui.offcanvas

import android.os.Parcelable
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.ui.viewer.DuplicateCompareActivity
import app.iso.gk.utils.DuplicateMatchGroups
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.obvoto.shared.screens.DuplicateResultGroupHeader
import app.obvoto.shared.screens.DuplicateScanTotals
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class DuplicateFinderSheet : BottomSheetDialogFragment() {
    /**
     * Launchers must be registered while the fragment is being created. The result is ignored.
     */
    private val compare = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    private val scanTitle = mutableStateOf("")
    private val scanTotals = mutableStateOf(DuplicateScanTotals("Calculating size…"))
    private val showStopAction = mutableStateOf(false)
    private val showPauseAction = mutableStateOf(false)
    private val batchStripState = mutableStateOf(BatchStripState())
    private val resultsHeadingState = mutableStateOf(ResultsHeadingState())
    private val batchStrip = sharedResultRow {
        obvoToSurface {
            AppBatchStrip(
                title = batchStripState.value.title,
                pathLabel = batchStripState.value.pathLabel,
                showStopAction = showStopAction.value,
                showPauseAction = showPauseAction.value,
                onResume = model::resume,
                onStop = model::stop,
                onPauseAfterBatch = model::pauseAfterBatch,
            )
        }
    }
    private val resultsHeading = sharedResultRow {
        obvoToSurface {
            ResultGroupHeading(headingCount = resultsHeadingState.value.groupCount)
        }
    }

    private var previewOwner = -1L
    private var partialGroups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()
    private var partialKeeps: Set<String> = emptySet()
    private var groups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()
    private var recommended: List<DuplicateFinderViewModel.Entry> = emptyList()
    private var lastKeeps: Set<String> = emptySet()
    private val horizontalPositions = object : LinkedHashMap<String, Parcelable>() {}

    private val rows = object : RecyclerView.Adapter<GroupHolder>() {
        init {
            setHasStableIds(true)
        }

        // The smallest media id keeps a group's row id steady while the list changes. minOf throws
        // on an empty group, so every group needs at least one entry.
        override fun getItemId(position: Int): Long = groups[position].minOf { it.media.id }
        override fun getItemCount() = groups.size
        override fun onCreateViewHolder(parent: ViewGroup, type: Int) = GroupHolder(
            LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), dp(12), dp(8), dp(16))
                layoutParams = RecyclerView.LayoutParams(-1, -2)
            },
        )

        // Keep the position and detach the members adapter so a pooled holder holds no group.
        override fun onViewRecycled(holder: GroupHolder) {
            holder.savePosition()
            holder.members.adapter = null
            clearGroupChrome(holder.column)
        }

        override fun onBindViewHolder(holder: GroupHolder, index: Int) {
            // Save the scroll position before the key is reassigned, so a reused holder stores it
            // under the key of the group it showed before.
            holder.savePosition()
            val group = groups[index]
            val col = holder.column
            // The key pairs the selected scan with the group's smallest fingerprint key, so a
            // saved position returns only to the same group in the same scan.
            holder.key = "${DuplicateScanSession.selectedId()}:${group.minOf { it.fingerprint.key }}"
            // Holders are reused and each bind adds its views again, so the old header, strip and
            // button must be removed first.
            clearGroupChrome(col)
            val groupCount = groups.size
            val description =
              if (model.scanOptions.usesMetadataRules) {
                // Every other member is compared against the first, and distinct() drops repeated
                // reasons. A media type outside 1..3 is passed as 0.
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
                        // A square or landscape member makes this false, which turns on the
                        // stacked layout.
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
                // This disposes the composition when the row detaches or leaves the recycled pool,
                // so holders don't keep stale compositions.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    DuplicateResultGroupHeader(
                        index + 1,
                        groupCount,
                        group.size,
                        title = { label, placement ->
                            AndroidView(factory = { groupTitle.apply { text = label } }, modifier = placement)
                        },
                        action = { compareButton?.let { button -> AndroidView(factory = { button }) } },
                        details = { AndroidView(factory = { details }, modifier = Modifier.fillMaxWidth()) },
                    )
                }
            }
            col.addView(header, LinearLayout.LayoutParams(-1, -2))
            holder.members.adapter = HorizontalAdapter(group, this@DuplicateFinderSheet::previewImage)
            col.addView(holder.members, LinearLayout.LayoutParams(-1, -2))
            // Restore only after the new adapter is attached, so the saved offset applies to this
            // group's items.
            horizontalPositions[holder.key]?.let { holder.members.layoutManager?.onRestoreInstanceState(it) }
            // Keeping is blocked while the model is busy or a scan is running.
            col.addView(
                button(if (group.size == 2) "Keep both" else "Keep all in this group") {
                    model.choose(group, null)
                }.apply {
                    isEnabled = model.state.value?.busy != true && model.state.value?.running != true
                },
            )
        }
    }
}
