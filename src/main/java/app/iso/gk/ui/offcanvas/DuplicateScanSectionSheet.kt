/*
 * Bottom sheet that hosts a DuplicateActivityFragment inside a plain FrameLayout. create(section)
 * stores the section name in the arguments, and the child fragment receives a copy of them.
 * Opening the "completed" section marks completed results as seen. onStart locks the sheet fully
 * expanded and not draggable.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.iso.gk.R
import app.iso.gk.ui.mainnavigation.DuplicateActivityFragment
import app.iso.gk.utils.DuplicateScanSession
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

internal class DuplicateScanSectionSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = FrameLayout(requireContext()).apply {
        id = R.id.duplicate_section_content
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.85f).toInt(),
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This runs every time the view is created, including after recreation, so the completed
        // state can be marked more than once.
        if (arguments?.getString("section") == "completed") {
            DuplicateScanSession.markCompletedSeen()
        }
        // After recreation the fragment manager restores the child on its own; without this check
        // a second child would replace it and lose its state.
        if (childFragmentManager.findFragmentById(R.id.duplicate_section_content) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.duplicate_section_content, DuplicateActivityFragment().apply {
                    // A fresh Bundle copy means the child does not share the sheet's own arguments
                    // object.
                    arguments = Bundle(this@DuplicateScanSectionSheet.arguments)
                })
                .commitNow()
        }
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
            // With dragging off, the sheet cannot be swiped down to dismiss; it must be closed
            // another way.
            isDraggable = false
        }
    }

    companion object {
        fun create(section: String) = DuplicateScanSectionSheet().apply {
            arguments = Bundle().apply { putString("section", section) }
        }
    }
}
