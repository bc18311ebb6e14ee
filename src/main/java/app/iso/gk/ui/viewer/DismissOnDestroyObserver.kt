/*
 * Dismisses the bottom-sheet dialog when the observed lifecycle reaches destroy, so the sheet does
 * not outlive its owner.
 */
package app.iso.gk.ui.viewer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomsheet.BottomSheetDialog

class DismissOnDestroyObserver internal constructor(private val dialog: BottomSheetDialog) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        dialog.dismiss()
    }
}
