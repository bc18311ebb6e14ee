package app.iso.gk.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Offered once by AppLock on the main screen: sets up the app lock through AppUnlockActivity, or
 * records that the offer was declined so it is not shown again.
 */
class AppLockSetupDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Lock the app?")
            .setMessage("Require your fingerprint, face or screen lock when the app opens.")
            .setPositiveButton("Set up") { _, _ ->
                // AppUnlockActivity saves the setting, and the offer, once authentication succeeds.
                startActivity(Intent(requireContext(), AppUnlockActivity::class.java).putExtra("mode", "enable"))
            }
            .setNegativeButton("Not now") { _, _ -> declined() }
            .create()

    override fun onCancel(dialog: android.content.DialogInterface) {
        super.onCancel(dialog)
        declined()
    }

    private fun declined() {
        requireContext().getSharedPreferences("app_security", Context.MODE_PRIVATE).edit().putBoolean("offered", true).apply()
    }
}
