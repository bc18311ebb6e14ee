/*
 * Adapts a bottom-sheet dialog into a no-argument callback that dismisses it when invoked.
 */
package app.iso.gk.ui.edit

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Dismisses the given bottom sheet. */
private class SheetDismisser(private val dialog: BottomSheetDialog) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
