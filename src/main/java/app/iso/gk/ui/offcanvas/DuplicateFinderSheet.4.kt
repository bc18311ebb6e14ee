package app.iso.gk.ui.offcanvas

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.ui.viewer.DocumentViewerIntents
import app.iso.gk.utils.DocumentKind
import app.iso.gk.utils.DuplicateGroupNavigation
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.DuplicateScanHistory
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.setMediaThumbnail
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/**
 * Bottom sheet listing duplicate groups. While a scan runs, it shows partial results loaded from
 * the batch's history instead of the model's final keeps.
 */
class DuplicateFinderSheet : BottomSheetDialogFragment() {

    private var renderState: ((DuplicateFinderViewModel.State) -> Unit)? = null
    private var partialGroups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()
    private var partialKeeps: Set<String> = emptySet()
    private var partialSignature: Any? = null
    private var partialGeneration = 0
    private var previewOwner = -1L

    /**
     * Runs only while the selected scan belongs to this batch and is still running. Otherwise it
     * releases the preview and drops partial data, so a finished scan renders from the model
     * alone.
     */
    private fun updatePartialResults() {
        val batchId = batchParentId()
        if (DuplicateScanSession.selectedId() != batchId || model.state.value?.running != true) {
            DuplicateScanSession.clearReviewPreview(previewOwner)
            previewOwner = -1
            // Bumping the generation makes any in-flight load discard its result.
            partialGeneration++
            partialSignature = null
            partialGroups = emptyList()
            partialKeeps = emptySet()
            return
        }
        val all = DuplicateScanSession.all().filter { it.parentId == batchId }
        // Base labels that have an aggregate entry. For example, "Photos · All batches" yields
        // "Photos", so "Photos · Batch 2" is left out of the sources.
        val aggregate = all.filter { it.label.endsWith(" · All batches") }.map { it.label.removeSuffix(" · All batches") }.toSet()
        // Batches already covered by an aggregate entry are skipped
        val sources = all.filter { it.label.endsWith(" · All batches") || !aggregate.contains(it.label.substringBefore(" · Batch ")) }
        // Includes each source's state value, so any progress in a source changes the signature
        // and triggers a reload. An equal signature skips the load.
        val signature = batchId to sources.map { listOf(it.id, it.historyLoaded, it.historyPersisted, it.model.state.value) }
        if (signature == partialSignature) return
        partialSignature = signature
        // Captured so the callback can tell whether a newer load or a reset has happened since.
        val generation = ++partialGeneration
        DuplicateScanHistory.partialResults(requireActivity().application, sources) { result ->
            // Ignore results from a stale load or a detached sheet
            if (!isAdded || view == null || generation != partialGeneration || DuplicateScanSession.selectedId() != batchId) return@partialResults
            result.onSuccess { (groups, keeps) ->
                partialGroups = groups
                partialKeeps = keeps
                // Releases a preview held for a different batch before this batch takes ownership.
                if (previewOwner != batchId) DuplicateScanSession.clearReviewPreview(previewOwner)
                previewOwner = batchId
                DuplicateScanSession.setReviewPreview(batchId, groups)
                // Re-renders with the current state only if a renderer is set. Without one, the
                // partial data just waits for the next render.
                model.state.value?.let(renderState ?: return@onSuccess)
            }
            result.onFailure {
                // Clearing the signature lets the next update retry even if the sources have not
                // changed.
                partialSignature = null
                status.text = "Could not load batch results. Reopen this scan to retry."
            }
        }
    }
    private var recommended: List<DuplicateFinderViewModel.Entry> = emptyList()
    /**
     * Truncates toward zero. At density 2.625, dp(4) gives 10.5, which becomes 10.
     */
    internal fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    private fun text(value: String, size: Float = 14f) =
        TextView(requireContext()).apply { text = value; textSize = size; setPadding(0, dp(4), 0, dp(4)) }

    private lateinit var status: TextView

    private fun button(value: String, action: () -> Unit) =
        MaterialButton(requireContext(), null, R.attr.materialButtonOutlinedStyle).apply {
            text = value; isAllCaps = false; setOnClickListener { action() }
        }

    /**
     * Returns the parent of the selected request. If the request has no parent or is not found, it
     * returns the selected id.
     */
    private fun batchParentId(): Long {
        val id = DuplicateScanSession.selectedId()
        val request = DuplicateScanSession.all().firstOrNull { it.id == id }
        return request?.parentId ?: id
    }

    /**
     * Walks the whole subtree so every Glide load inside it is cancelled before the views are
     * removed.
     */
    private fun clearImages(view: View) {
        if (view is ImageView) Glide.with(view.context.applicationContext).clear(view)
        if (view is ViewGroup) for (index in 0 until view.childCount) clearImages(view.getChildAt(index))
    }

    private fun resultPanel() = GradientDrawable().apply {
        cornerRadius = dp(16).toFloat()
        setColor(MaterialColors.getColor(View(requireContext()), R.attr.colorSurfaceContainer))
    }

    private fun clearGroupChrome(column: LinearLayout) {
        column.findViewWithTag<ComposeView>("duplicate.shared.group.header")?.disposeComposition()
        column.removeAllViews()
    }

    /**
     * Images and the tagged composition are released before the children are dropped.
     */
    internal fun clearVersionCard(column: LinearLayout) {
        clearImages(column)
        column.findViewWithTag<ComposeView>("duplicate.shared.version")?.disposeComposition()
        column.removeAllViews()
    }

    /**
     * groupIndex must be a valid index into recommended whenever the photo/video metadata line is
     * built.
     */
    internal fun bindVersion(col: LinearLayout, group: List<DuplicateFinderViewModel.Entry>, groupIndex: Int, entry: DuplicateFinderViewModel.Entry) {
        val row = FrameLayout(requireContext())
        val preview = ImageView(requireContext()).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val openVersion = View.OnClickListener {
            // Taps are ignored while the model is busy.
            if (model.state.value?.busy == true) return@OnClickListener
            // A PDF gets its thumbnail refreshed and then opens in the duplicate viewer. Other
            // documents open in the document viewer and return early.
            if (entry.media.isPdf) preview.setMediaThumbnail(entry.media)
            else if (DocumentViewerIntents.isDocument(entry.media)) {
                startActivity(DocumentViewerIntents.create(requireContext(), entry.media)); return@OnClickListener
            }
            // Clears any viewer multi-selection so the viewer does not start with a stale
            // selection.
            App.setViewerMultiSelectActive(false); App.viewerSelectedMediaIds.clear()
            val active = model.state.value?.running == true
            startActivity(DuplicateGroupNavigation.individualIntent(requireContext(), DuplicateScanSession.selectedId(), group, entry.media, active))
        }
        preview.setOnClickListener(openVersion); row.setOnClickListener(openVersion)
        row.contentDescription = "Open ${entry.media.nameRaw}"; row.isFocusable = true
        preview.contentDescription = "${if (entry.media.isImage) "View" else "Play"} ${entry.media.nameRaw}"; preview.isFocusable = true
        preview.isEnabled = model.state.value?.busy != true
        if (entry.media.isPdf) preview.setMediaThumbnail(entry.media)
        else if (DocumentViewerIntents.isDocument(entry.media)) {
            preview.scaleType = ImageView.ScaleType.CENTER_INSIDE
            preview.setImageResource(DocumentKind.of(entry.media.mimeType, entry.media.nameRaw)?.icon ?: R.drawable.ic_file_text)
        }
        else if (entry.media.isAudio) preview.setImageResource(android.R.drawable.ic_media_play)
        else Glide.with(this).load(entry.media.uri)
            .frame(entry.fingerprint.duration * 500L).override(dp(280), dp(210)).into(preview)
        val filename = entry.media.nameRaw ?: entry.media.name
        val filenameView = text(filename).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
        filenameView.contentDescription = "Copy filename $filename"
        filenameView.isClickable = true; filenameView.isFocusable = true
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
                    // Renaming is disabled while the model is busy or a scan is running.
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
        // Metadata-only scans and documents show size only, and audio shows whole seconds (65 400
        // ms becomes "65s"). Images and videos add dimensions and the recommended marker.
        metadataRow.addView(text(if (model.scanOptions.metadataOnly || DocumentViewerIntents.isDocument(entry.media)) Formatter.formatFileSize(requireContext(), f.size) else if (f.audio) "Audio · ${f.duration / 1000}s · ${Formatter.formatFileSize(requireContext(), f.size)}" else "${f.width} × ${f.height} · ${Formatter.formatFileSize(requireContext(), f.size)}\n${if (entry.media.isVideo) "${f.duration / 1000}s" else "Photo"}${if (entry == recommended[groupIndex]) " · Recommended" else ""}", 12f), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val reason = model.keeperReason(entry)
        if (reason != null) {
            metadataRow.addView(text("Recommended: $reason", 12f))
        }
        val sample = model.qualitySamples[f.key]
        if (sample != null) metadataRow.addView(text(sample, 12f))
        // While running, the keep status comes from the partial batch results rather than the
        // model.
        metadataRow.addView(text(if (f.key in (if (model.state.value?.running == true) partialKeeps else model.keeps)) "Kept" else "Copy to delete", 13f))
        val keep = button(if (f.key in (if (model.state.value?.running == true) partialKeeps else model.keeps)) "✓ Keep" else "Keep instead") { model.choose(group, entry) }
        keep.isEnabled = model.state.value?.busy != true && model.state.value?.running != true
        keep.isSelected = f.key in model.keeps
        keep.contentDescription = "Keep $filename"
        val cardBackground = Color(MaterialColors.getColor(row, R.attr.colorSurfaceContainer))
        row.addView(
            ComposeView(row.context).apply {
                // The tag lets clearVersionCard find and dispose this composition.
                tag = "duplicate.shared.version"
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    DuplicateVersionCardContent(
                        preview,
                        filenameView,
                        fileActions,
                        metadataRow,
                        keep,
                        background = cardBackground
                    )
                }
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        )
        col.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

}
