/*
 * Shows a bottom sheet where the user picks folders, media types and comparison modes for a
 * duplicate scan, and shows a running total-size estimate for that choice. Each callback from
 * DuplicateFolderSelectionView changes `setup` or `folders` and then rebinds the view; folder and
 * media changes also start a new size measurement. The setup and folder list are kept across
 * recreation through the instance-state Bundle. Size work runs on the IO dispatcher, and a
 * generation counter drops results from runs that have been replaced or whose view has been
 * destroyed. A successful start closes this sheet and opens the finder sheet.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import app.iso.gk.billing.ProSheet
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.ui.custom.DuplicateFolderSelectionView
import app.iso.gk.utils.DuplicateFolderSize
import app.iso.gk.utils.DuplicateScanComparison
import app.iso.gk.utils.DuplicateScanMedia
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.DuplicateScanSetup
import app.iso.gk.utils.FileAccessPrompt

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DuplicateFoldersSheet : BottomSheetDialogFragment() {
    private lateinit var selection: DuplicateFolderSelectionView
    private var scan: Button? = null
    /**
     * Never changed in place: each toggle assigns the result of withMedia or withComparison back
     * to this field.
     */
    private var setup = DuplicateScanSetup()
    /**
     * Kept in display order, so the index passed to onRemoveFolder matches the row that
     * bindFolders built from this list.
     */
    private val folders = mutableListOf<Uri>()
    private val keeperFolder = DuplicateKeeperFolderControl(this)
    private var sizeLabel: TextView? = null
    private lateinit var sizePro: Button
    private var sizeJob: Job? = null
    /**
     * Incremented by every updateSize call and by onDestroyView; a launched job compares it with
     * the value it captured to tell whether its result is still current.
     */
    private var sizeGeneration = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val state = savedInstanceState ?: return
        setup = DuplicateScanSetup(
            media = DuplicateScanMedia.entries.filterTo(mutableSetOf()) { state.getBoolean(it.stateKey, true) },
            comparisons = DuplicateScanComparison.entries.filterTo(mutableSetOf()) { state.getBoolean(it.stateKey) },
        )
        folders += state.getStringArrayList("folders").orEmpty().map(Uri::parse)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Unchecked entries are also written as false, because a missing media key would be read
        // back as checked.
        DuplicateScanMedia.entries.forEach { outState.putBoolean(it.stateKey, it in setup.media) }
        DuplicateScanComparison.entries.forEach { outState.putBoolean(it.stateKey, it in setup.comparisons) }
        outState.putStringArrayList("folders", ArrayList(folders.map(Uri::toString)))
    }

    /**
     * These strings are the Bundle keys that onCreate reads, so each one must stay distinct and
     * unchanged.
     */
    private val DuplicateScanMedia.stateKey: String
        get() = when (this) {
            DuplicateScanMedia.PHOTOS -> "photos"
            DuplicateScanMedia.VIDEOS -> "videos"
            DuplicateScanMedia.MUSIC -> "audio"
            DuplicateScanMedia.FILES -> "files"
        }

    private val DuplicateScanComparison.stateKey: String
        get() = when (this) {
            DuplicateScanComparison.METADATA -> "compare.metadata"
            DuplicateScanComparison.CONTENT -> "compare.content"
        }

    /**
     * Registered as a property initializer so registration happens before the fragment is created,
     * as the Activity Result API requires.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val path = it.data?.getStringExtra("app.iso.gk.SOURCE_PATH")
        val uri = it.data?.data ?: path?.let { value -> Uri.fromFile(File(value)) }
        // A folder that is already listed is ignored, so the list holds no duplicates.
        if (uri != null && uri !in folders) {
            folders += uri
            render()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // The index passed to each callback is used directly on the enum entries, so the view's
        // rows must follow enum order.
        selection = DuplicateFolderSelectionView(context).apply {
            onClose = { this@DuplicateFoldersSheet.dismiss() }
            onTypeChanged = { index, checked ->
                setup = setup.withMedia(DuplicateScanMedia.entries[index], checked)
                render()
            }
            onComparisonChanged = { index, checked ->
                setup = setup.withComparison(DuplicateScanComparison.entries[index], checked)
                renderComparison()
                updateFindEnabled()
            }
            onAddFolder = { picker.launch(Intent(context, DuplicateFolderPickerActivity::class.java)) }
            onRemoveFolder = {
                folders.removeAt(it)
                render()
            }
            onFind = onFind@{
                if (!setup.canStart(folders.isNotEmpty())) return@onFind
                if (!FileAccessPrompt.requireAccess(context, "finding duplicates")) return@onFind
                // Gets a snapshot copy, so later edits to `folders` do not reach the running
                // session.
                val started = DuplicateScanSession.startFolders(
                    requireActivity().application,
                    folders.toList(),
                    setup.options(),
                )
                if (started) {
                    // The manager is captured before dismiss so the finder sheet can still be
                    // shown after this sheet detaches; the tag check keeps a second finder sheet
                    // from opening.
                    val fm = parentFragmentManager
                    dismiss()
                    if (fm.findFragmentByTag("duplicate-finder") == null) {
                        DuplicateFinderSheet().show(fm, "duplicate-finder")
                    }
                } else {
                    Toast.makeText(
                        context,
                        DuplicateScanSession.unavailableMessage(requireContext()),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
        // Inserting at the Find button's current index places the keeper-folder control just above
        // it.
        selection.addView(
            keeperFolder.create(),
            selection.indexOfChild(selection.find),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        scan = selection.find
        sizeLabel = selection.sizeLabel
        sizePro = selection.pro
        sizePro.setOnClickListener {
            val fm = parentFragmentManager
            // Skipped once state is saved, because showing a dialog fragment then throws
            // IllegalStateException; the tag check prevents stacked Pro sheets.
            if (!fm.isStateSaved && fm.findFragmentByTag("obvoto-pro") == null) {
                ProSheet().show(fm, "obvoto-pro")
            }
        }
        // This is the first render that is not skipped, because `selection` is only now
        // initialized.
        render()
        return BottomSheetDialog(context, theme).apply {
            setContentView(ScrollView(context).apply {
                isFillViewport = false
                addView(selection)
            })
        }
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // Width is capped at 600dp; at a density of 2.0 that is 1200 px. Height is capped at
            // 90% of the screen.
            maxWidth = (600 * resources.displayMetrics.density).toInt()
            maxHeight = (resources.displayMetrics.heightPixels * 0.9).toInt()
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun render() {
        // The picker result can arrive before the dialog's view exists, and this check skips
        // binding in that case.
        if (!::selection.isInitialized) return
        selection.bindTypes(DuplicateScanMedia.entries.map { it in setup.media })
        renderComparison()
        selection.bindFolders(folders.map { uri ->
            val path = runCatching {
                // File URIs use their path and other URIs use the tree document ID; if
                // getTreeDocumentId throws, the whole URI string is used.
                if (uri.scheme == "file") uri.path.orEmpty()
                else DocumentsContract.getTreeDocumentId(uri)
            }
                .getOrDefault(uri.toString())
            DuplicateFolderSelectionView.Folder(
                name = path.trimEnd('/').substringAfterLast('/').substringAfter(':').ifBlank { "Selected folder" },
                path = path,
            )
        })
        updateFindEnabled()
        updateSize()
    }

    private fun renderComparison() {
        selection.bindComparison(
            DuplicateScanComparison.METADATA in setup.comparisons,
            DuplicateScanComparison.CONTENT in setup.comparisons,
        )
    }

    private fun updateFindEnabled() {
        scan?.isEnabled = setup.canStart(folders.isNotEmpty())
    }

    private fun updateSize() {
        val label = sizeLabel ?: return
        // Cancels any measurement that is still running for the previous selection.
        sizeJob?.cancel()
        sizePro.visibility = View.GONE
        val generation = ++sizeGeneration
        // A snapshot, so the background work and the folder count shown later both use the same
        // list.
        val selected = folders.toList()
        if (selected.isEmpty()) {
            label.text = "Select folders · Subfolders are included"
            return
        }
        if (setup.media.isEmpty()) {
            label.text = "Total size: 0 B · Select at least one file type"
            return
        }
        // Measures with the current media filter, with sizeOnly set to true.
        val options = setup.mediaOptions.copy(sizeOnly = true)
        label.text = "Calculating total size…"
        // The application context is passed to the IO work so that work does not hold the
        // fragment's context.
        val appContext = requireContext().applicationContext
        sizeJob = lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    DuplicateFolderSize.measure(appContext, selected, options)
                }
                // A newer calculation has started since this one was launched.
                if (generation != sizeGeneration) return@launch
                val total = Formatter.formatFileSize(appContext, result.bytes)
                // A null allowance means no limit, and it is shown as "Unlimited".
                val allowance = ReleaseCapabilities.limits.duplicateBytes
                val allowanceText = allowance?.let { Formatter.formatFileSize(appContext, it) }
                    ?: "Unlimited"
                val unknown = result.unknownSizes.takeIf { it > 0 }?.let {
                    "$it files have unknown size"
                }.orEmpty()
                // The unknown-size note takes priority over the allowance note. For example, 2 GB
                // measured against a 1 GB allowance with 3 unknown sizes shows only the
                // unknown-size text, while the Pro button below still becomes visible.
                val warning = when {
                    unknown.isNotEmpty() -> unknown
                    allowance != null && result.bytes > allowance -> "Over free allowance"
                    else -> ""
                }
                sizePro.visibility = if (allowance != null && result.bytes > allowance) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                label.text = buildString {
                    append(selected.size)
                    append(" folders · Subfolders included")
                    append("\nTotal size: ")
                    append(total)
                    append(" · ")
                    append(result.files)
                    append(" files")
                    append("\nFree allowance: ")
                    append(allowanceText)
                    if (ReleaseCapabilities.LIMITS_PREVIEW_ONLY) append(" · Preview only")
                    if (warning.isNotEmpty()) append("\n").append(warning)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a replaced job stops quietly and does not show the
                // error label.
                throw error
            } catch (error: Exception) {
                // A failure from a run that has been replaced is ignored, so it cannot overwrite a
                // newer result.
                if (generation != sizeGeneration) return@launch
                sizeLabel?.text = "Total size unavailable. Check access to the selected folders."
            }
        }
    }

    override fun onDestroyView() {
        // Bumping the generation makes a job that finishes after this point discard its result,
        // even if it completes before the cancel takes effect.
        sizeGeneration++
        sizeJob?.cancel()
        sizeJob = null
        super.onDestroyView()
    }
}
