/*
 * Bottom sheet that hosts an AlbumsFragment for picking a move destination and shares the
 * activity-scoped MoveMediaViewModel. It supplies a bare container, inserts the fragment once and
 * opens fully expanded at 90% of the screen height. Activity back presses are forwarded to the
 * dialog's own dispatcher, whose callback cancels the dialog. Cancelling aborts the pending move
 * and, in picker mode, closes the activity with RESULT_CANCELED.
 */
package app.iso.gk.ui.edit

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import app.iso.gk.R
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.ui.mainnavigation.AlbumsFragment
import app.iso.gk.viewmodel.MoveMediaViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class AlbumsDestinationSheet : BottomSheetDialogFragment() {

    private val moves: MoveMediaViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the dialog is missing or isn't a ComponentDialog, this falls back to dismiss, which
        // doesn't run onCancel.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                (dialog as? ComponentDialog)
                    ?.onBackPressedDispatcher
                    ?.onBackPressed() ?: dismiss()
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).also { dialog ->
            (dialog as ComponentDialog).onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    dialog.cancel()
                }
            })
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = CONTAINER }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After recreation the child manager may already hold the fragment, and this check stops a
        // second one being added. commitNow attaches it synchronously.
        if (childFragmentManager.findFragmentById(CONTAINER) == null) {
            childFragmentManager.beginTransaction()
                .replace(CONTAINER, AlbumsFragment())
                .commitNow()
        }
    }

    override fun onStart() {
        super.onStart()
        val bottomSheet = dialog?.findViewById<View>(R.id.design_bottom_sheet)
        // The sheet is made 90% of the screen height, for example 1800 px on a 2000 px screen.
        bottomSheet?.layoutParams?.height = (resources.displayMetrics.heightPixels * 0.9).toInt()
        bottomSheet?.let {
            BottomSheetBehavior.from(it).apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                // With skipCollapsed set, dragging down hides the sheet instead of stopping at the
                // peek height.
                skipCollapsed = true
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        // The move is cancelled in every host, whether or not the activity is then closed.
        moves.cancelMove()
        if (requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)
            || requireActivity() is DuplicateFolderPickerActivity
        ) {
            requireActivity().setResult(Activity.RESULT_CANCELED)
            requireActivity().finish()
        }
        super.onCancel(dialog)
    }

    companion object {
        const val TAG = "albums_destination_sheet"
        /**
         * Fixed view id for the container, used both to place the fragment and to look it up.
         */
        private const val CONTAINER = 11189009

        fun open(manager: FragmentManager) {
            // The tag check keeps repeated calls from stacking duplicate sheets.
            if (manager.findFragmentByTag(TAG) == null) {
                AlbumsDestinationSheet().show(manager, TAG)
            }
        }
    }
}
