/*
 * Stretches a dialog's window to match its parent and clears the window background.
 */
package app.iso.gk.utils

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup

fun Dialog.setBackgroundTransparent() {
    // Returns without changes when the dialog has no window.
    val window = window ?: return
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
}
