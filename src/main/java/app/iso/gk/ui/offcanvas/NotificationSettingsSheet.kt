/*
 * Shows a bottom sheet of notification preferences that always opens fully expanded. onCreateView
 * fills a GroupedMenuUi in order: a header whose close action dismisses the sheet, the notice
 * switches from OperationNoticeControls.stages, and a permission row that leads to system
 * settings. The menu's scroll view becomes the sheet's content. open is the entry point and keeps
 * at most one sheet under its tag.
 */
package app.iso.gk.ui.offcanvas

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

// Operation notice toggles; notification access opens Android's app notification settings.
class NotificationSettingsSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val menu = GroupedMenuUi(requireContext(), true)
        menu.header("Notifications") { dismiss() }
        OperationNoticeControls.stages(menu)
        menu.sharedSection("PERMISSION")
        menu.sharedRow("Notification access", "Android notification settings") {
            // EXTRA_APP_PACKAGE with this app's package name opens the notification settings page
            // for this app rather than a general list.
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                Settings.EXTRA_APP_PACKAGE, requireContext().packageName))
        }
        return menu.scroll
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    companion object {
        private const val TAG = "notification-settings"

        fun open(manager: FragmentManager) {
            // Does not show the sheet once state is saved, since committing then would throw. Also
            // does nothing when a sheet with this tag is already attached, so repeated calls do
            // not stack duplicates.
            if (!manager.isStateSaved && manager.findFragmentByTag(TAG) == null)
                NotificationSettingsSheet().show(manager, TAG)
        }
    }
}
