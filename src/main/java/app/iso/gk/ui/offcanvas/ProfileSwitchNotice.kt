/*
 * Reads a profile name from the host activity's launching intent and shows it in a Material dialog
 * that dismisses itself about 2.2 seconds later.
 */
package app.iso.gk.ui.offcanvas

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Shows a briefly visible dialog when the launching intent reports a switched profile. */
object ProfileSwitchNotice {
    const val EXTRA = "app.iso.gk.PROFILE_SWITCHED"

    fun showPending(host: FragmentActivity) {
        val profileName = host.intent.getStringExtra(EXTRA) ?: return
        // Removing the extra first means a later call with the same intent object finds nothing
        // and returns early.
        host.intent.removeExtra(EXTRA)
        if (host.isFinishing || host.isDestroyed) return

        val dialog = MaterialAlertDialogBuilder(host)
            .setTitle("Profile switched")
            .setMessage(profileName)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        dialog.show()
        dialog.window?.decorView?.postDelayed({
            // Checks again, since the host or dialog may have gone during the delay.
            if (!host.isFinishing && !host.isDestroyed && dialog.isShowing && dialog.window?.decorView?.isAttachedToWindow == true) {
                dialog.dismiss()
            }
        }, 2_200L)
    }
}
