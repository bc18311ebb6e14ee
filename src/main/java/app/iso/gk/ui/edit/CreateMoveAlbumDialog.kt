/*
 * Runs a two-step flow that asks for an album name, lets the user pick a parent folder in the
 * system tree picker, and creates the album there through CreateAlbumViewModel. It then hands the
 * new album to the activity-scoped MoveMediaViewModel to move or copy media. A string phase is
 * kept in the saved state and gates which LiveData events are acted on. Events outside the
 * "moving" phase are left unconsumed. Each ending path sets the phase to "done" and, when the host
 * activity was started with the MOVE_PICKER extra, sets that activity's result and finishes it.
 */
package app.iso.gk.ui.edit

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.viewmodel.CreateAlbumViewModel
import app.iso.gk.viewmodel.MoveMediaEvent
import app.iso.gk.viewmodel.MoveMediaViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class CreateMoveAlbumDialog : DialogFragment() {
    private val create: CreateAlbumViewModel by viewModels()
    /** Shared with the host activity. */
    private val moves: MoveMediaViewModel by activityViewModels()
    private lateinit var nameInput: AlbumNameInput

    private var restoredName = ""
    /**
     * Moves through "name", "picker", "creating", "moving" and "done". Only "name" shows the
     * dialog, and only "moving" lets the move observers consume events.
     */
    private var phase = "name"

    /**
     * A null URI means the user backed out of the picker, so the whole transfer is cancelled
     * rather than returning to the name step.
     */
    private val parentPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { parent ->
        if (parent == null) cancelTransfer()
        else {
            phase = "creating"
            create.create(parent)
        }
    }

    /**
     * Runs the system write-permission request that the move model asks for. The result either
     * restarts the move or reports a denial back to the model.
     */
    private val writeAccess =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
            if (res.resultCode == Activity.RESULT_OK) moves.beginMove()
            else moves.permissionDenied()
        }

    private val folderAccess =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
            moves.folderAccessGranted(tree)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring the phase lets a recreated dialog stay hidden and keep accepting move events
        // after a configuration change.
        phase = savedInstanceState?.getString("phase") ?: "name"
        restoredName = savedInstanceState?.getString("name").orEmpty()
        create.result.observe(this) { single ->
            val result = single.getContentIfNotHandled() ?: return@observe
            result.onSuccess { album ->
                val folder = create.createdPath
                if (folder == null) fail("Cannot identify the new album location.")
                else {
                    (requireActivity().application as App).libraryViewModel.loadAlbums(
                        (requireActivity().application as App).libraryViewModel.mediaItems.value ?: emptyList(),
                        true
                    )
                    // The phase is set before moveToAlbum so that any event the call posts passes
                    // the "moving" check in the observers below.
                    phase = "moving"
                    moves.moveToAlbum(Album(album, 0, emptyList(), folder))
                }
            }.onFailure { fail(it.message ?: getString(R.string.create_album_failed)) }
        }
        moves.permissionForMove.observe(this) { single ->
            if (phase == "moving") {
                val intent = single.getContentIfNotHandled()
                if (intent != null) writeAccess.launch(IntentSenderRequest.Builder(intent).build())
            }
        }
        moves.permissionForMoveFolder.observe(this) { single ->
            if (phase == "moving") {
                val initial = single.getContentIfNotHandled()
                if (initial != null) folderAccess.launch(initial)
            }
        }
        moves.moveEvent.observe(this) { single ->
            if (phase != "moving") return@observe
            // getContentIfNotHandled returns null for an already handled event, which falls
            // through to the else branch and does nothing.
            when (val event = single.getContentIfNotHandled()) {
                is MoveMediaEvent.Queued ->
                    finishTransfer(
                        Intent()
                            .putExtra(
                                "move_queue_request_id",
                                event.requestId
                            ).putExtra("app.iso.gk.COPY_MODE", moves.copyOnly)
                    )
                is MoveMediaEvent.Complete ->
                    finishTransfer(Intent().putExtra("app.iso.gk.MOVED_IDS", moves.completedMoveIds.toLongArray()))
                is MoveMediaEvent.AlreadyInDestination -> finishTransfer(Intent())
                MoveMediaEvent.Error ->
                    fail(
                        "Could not start the transfer. Check folder access and try again."
                    )

                MoveMediaEvent.Canceled -> cancelTransfer()
                else -> Unit
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        nameInput = AlbumNameInput(builder.context, restoredName)
        // The positive button gets a null listener here so that a click does not auto-dismiss. The
        // real handler is attached in onStart, once the button exists.
        return builder.setTitle(R.string.create_album)
            .setMessage(R.string.create_album_location_hint)
            .setView(nameInput.view)
            .setNegativeButton(android.R.string.cancel) { _, _ -> cancelTransfer() }
            .setPositiveButton(R.string.choose_location, null)
            .create()
    }

    override fun onStart() {
        super.onStart()
        (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            // An invalid name returns early, which leaves the dialog open for correction.
            val name = nameInput.validatedName() ?: return@setOnClickListener
            create.pendingName = name
            phase = "picker"
            // The dialog is hidden, not dismissed, so the fragment survives to receive the picker
            // and move callbacks.
            dialog?.hide()
            parentPicker.launch(
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Pictures")
            )
        }
        // After recreation in any later phase, the dialog is hidden again because onStart shows it
        // by default.
        if (phase == "name") nameInput.focusOnShow(dialog?.window) else dialog?.hide()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("phase", phase)
        // nameInput is only set in onCreateDialog, so before that runs, the restored name is saved
        // unchanged.
        outState.putString("name", if (::nameInput.isInitialized) nameInput.text else restoredName)
    }

    override fun onCancel(dialog: DialogInterface) {
        cancelTransfer()
        super.onCancel(dialog)
    }

    private fun fail(message: String) {
        phase = "done"
        moves.cancelMove()
        // A toast on the application context is used in picker mode because the host activity
        // finishes right after this, which would tear down any dialog.
        if (requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)) {
            Toast.makeText(requireContext().applicationContext, message, Toast.LENGTH_LONG).show()
        } else {
            MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.create_album)
                .setMessage(message).setPositiveButton(android.R.string.ok, null).show()
        }
        finishHost(Activity.RESULT_CANCELED, null)
    }

    private fun cancelTransfer() {
        // This guard makes repeated calls, such as a cancel after a finish or a failure, a no-op,
        // so the result is not set twice.
        if (phase == "done") return
        phase = "done"
        moves.cancelMove()
        finishHost(Activity.RESULT_CANCELED, null)
    }

    /**
     * This ending does not call cancelMove, since the move model has already queued or completed
     * the work.
     */
    private fun finishTransfer(data: Intent) {
        phase = "done"
        finishHost(Activity.RESULT_OK, data)
    }

    private fun finishHost(result: Int, data: Intent?) {
        // Without the extra, only this fragment is dismissed and the host activity keeps running.
        if (requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)) {
            requireActivity().setResult(result, data)
            requireActivity().finish()
        }
        // State loss is allowed because this can run from result callbacks that arrive after the
        // state was saved.
        dismissAllowingStateLoss()
    }

    companion object { const val TAG = "create_move_album" }
}
