/*
 * Runs a media rename through RenameMediaViewModel inside a dialog the user cannot dismiss, and
 * reports when it ends. On first creation it hands the selected items, the name and the
 * full-file-name flag to the view model, which then drives the dialog. Consent events launch a
 * system intent sender whose outcome goes back through permissionResult, and progress text
 * replaces the dialog message. A summary ends the operation, but it is shown and posted only while
 * the fragment is resumed and state is not saved, so a late summary waits for onResume.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.showMessage
import app.iso.gk.viewmodel.RenameMediaViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.DialogFragment

@AndroidEntryPoint(DialogFragment::class)
class RenameMediaDialog : Hilt_RenameMediaDialog() {

    private val model: RenameMediaViewModel by viewModels()
    var requestedName = ""
    var fullFileName = false
    var selected: List<MediaItemObj> = emptyList()
    /**
     * Both the summary observer and onResume call finishIfReady, so this keeps the message and
     * result to a single delivery.
     */
    private var resultDelivered = false

    private val permission = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { model.permissionResult(it.resultCode == Activity.RESULT_OK) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        // The view model survives recreation but these plain fields do not, so an empty selection
        // here means the rename cannot be resumed.
        if (!model.initialized) {
            if (selected.isEmpty()) model.summary.value = "Rename interrupted. Refresh the library before trying again."
            else model.start(selected, requestedName, fullFileName)
        }
        selected = emptyList()
        // A failed launch is reported as denied so the view model is not left waiting for a
        // result.
        model.consent.observe(this) { event -> event.getContentIfNotHandled()?.let { try { permission.launch(IntentSenderRequest.Builder(it).build()) } catch (_: Exception) { model.permissionResult(false) } } }
        model.progress.observe(this) { (dialog as? AlertDialog)?.setMessage(it) }
        model.summary.observe(this) { finishIfReady() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = MaterialAlertDialogBuilder(requireContext())
        .setTitle("Rename")
        .setMessage(model.progress.value ?: "Preparing…")
        .setNegativeButton(android.R.string.cancel, null)
        .create()

    override fun onStart() {
        super.onStart()
        // Replaces the default dismiss so cancellation goes through the view model.
        (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener { model.cancel() }
    }

    override fun onResume() {
        super.onResume()
        finishIfReady()
    }

    private fun finishIfReady() {
        val summary = model.summary.value ?: return
        // A fragment result or dismiss after state is saved could be lost, so delivery waits until
        // onResume runs.
        if (resultDelivered || !isResumed || parentFragmentManager.isStateSaved) return
        resultDelivered = true
        requireContext().showMessage(summary)
        // The key is present only when renamedSingle is non-null, so listeners must treat it as
        // optional.
        parentFragmentManager.setFragmentResult(RESULT, Bundle().apply { model.renamedSingle?.let { putParcelable("renamedSingle", it) } })
        dismiss()
    }

    companion object {
        const val TAG = "rename_media_operation"
        const val RESULT = "rename_media_finished"
    }
}
