/*
 * A sheet that never shows a dialog. On resume, it hands an unfinished transfer to
 * ActiveOperationDock by id and then removes itself.
 */
package app.iso.gk.ui.offcanvas

import android.app.Application
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.iso.gk.utils.ActiveOperationDock
import app.iso.gk.utils.TransferFeedback
import app.iso.gk.utils.TransferProgress

@Deprecated("Active progress uses ActiveOperationDock")
class TransferProgressSheet : DialogFragment() {
    companion object {
        const val TAG = "transfer-progress"
        fun install(application: Application) {
            TransferFeedback.install(application)
        }
    }
    /**
     * With showsDialog false, no dialog window is created.
     */
    override fun onCreate(state: Bundle?) { super.onCreate(state); showsDialog = false }
    override fun onResume() {
        super.onResume()
        TransferProgress.state.value?.takeUnless(TransferProgress.State::done)?.let {
            ActiveOperationDock.openTransferProgress(it.id)
        }
        // Allowing state loss lets the dismissal proceed after the state is saved.
        dismissAllowingStateLoss()
    }
}
