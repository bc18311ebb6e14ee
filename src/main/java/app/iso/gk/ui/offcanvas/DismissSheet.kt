/*
 * Wraps a bottom sheet dialog as a no-argument function that dismisses it.
 */
package app.iso.gk.ui.offcanvas

import com.google.android.material.bottomsheet.BottomSheetDialog

private class DismissSheet(
    private val dialog: BottomSheetDialog
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
