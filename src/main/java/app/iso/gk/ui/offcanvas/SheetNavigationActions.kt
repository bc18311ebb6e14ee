package app.iso.gk.ui.offcanvas

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.NavigationCustomization
import app.iso.gk.utils.ToolNavigation

/**
 * The shared navigation actions of the off-canvas sheets: `main` and `recycleBin` when a main action
 * is given, plus `files` and `profiles` whenever the bottom tab for that destination is off.
 */
internal object SheetNavigationActions {

    /** Adds the feature slider (when [main] is given) and appends the actions as one action row. */
    fun addTo(
        menu: GroupedMenuUi,
        sheet: DialogFragment,
        // A null main leaves out the feature slider, main and recycle bin; by default main opens Main Settings.
        main: (() -> Unit)? = { openMain(sheet) },
    ) {
        if (main != null) FeatureSlider.addTo(menu, sheet)
        val context = sheet.requireContext()
        val actions = buildList {
            // The row order is always Main Settings, Files, Recycle Bin, Profiles, and each entry
            // is skipped when its condition fails.
            if (main != null) add(Triple("Main Settings", R.drawable.ic_more, main))
            if (!NavigationCustomization.filesInBottom(context)) {
                add(Triple("Files", R.drawable.ic_files_folder) {
                    openDestination(sheet, R.id.filesFragment)
                })
            }
            if (main != null) {
                add(Triple("Recycle Bin", R.drawable.ic_recycle_bin) {
                    openDestination(sheet, R.id.recycleBinNavItem)
                })
            }
            if (!NavigationCustomization.profilesInBottom(context)) {
                add(Triple("Profiles", R.drawable.ic_profile) {
                    // Take the parent manager before the sheet is dismissed.
                    val parent = sheet.parentFragmentManager
                    sheet.dismiss()
                    ProfilesSheet.show(parent)
                })
            }
        }
        // With no actions, no empty row is added.
        if (actions.isNotEmpty()) menu.actionRow(actions).tag = "sheetNavigation"
    }

    /**
     * Dismisses [sheet] and opens `SettingsOffCanvas` on its main page, unless the parent manager's
     * state is saved or a settings sheet is already shown.
     */
    private fun openMain(sheet: DialogFragment) {
        // Read before dismissing, like the profiles action.
        val parent = sheet.parentFragmentManager
        sheet.dismiss()
        // show() must not run after the manager has saved its state. This check also keeps a
        // second settings sheet from stacking on an open one.
        if (parent.isStateSaved || parent.findFragmentByTag("settingsOffCanvas") != null) return
        SettingsOffCanvas()
            .apply {
                arguments = Bundle().apply { putString("initialPage", "main") }
            }.show(parent, "settingsOffCanvas")
    }

    /**
     * Opens [target]: the profiles sheet, a tool that [ToolNavigation] opens itself, or an in-app
     * destination.
     */
    fun openFeature(sheet: DialogFragment, target: Int) {
        // Profiles is handled before ToolNavigation, so this id never reaches it.
        if (target == R.id.bottomProfiles) {
            val parent = sheet.parentFragmentManager
            sheet.dismiss()
            ProfilesSheet.show(parent)
            return
        }
        val context = sheet.requireContext()
        // A true result means the tool opened itself. On false, openDestination dismisses the
        // sheet instead.
        if (ToolNavigation.open(context, target)) {
            sheet.dismiss()
            return
        }
        openDestination(sheet, target)
    }

    /**
     * Dismisses [sheet] and opens [target]: in-process when the host is [MainActivity], otherwise by
     * starting [MainActivity] with the target as an extra.
     */
    private fun openDestination(sheet: DialogFragment, target: Int) {
        // Taken before dismissing, while the sheet is still attached.
        val host = sheet.requireActivity()
        sheet.dismiss()
        if (host is MainActivity) {
            if (target == R.id.filesFragment) host.prepareFilesEntry()
            if (target == R.id.recycleBinNavItem) {
                // The recycle bin is opened by the activity rather than navigated to.
                host.openRecycleBin()
            } else {
                val navController = (
                    host.supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as NavHostFragment
                    ).navController
                // Navigation is skipped when already on the target, so the same destination is not
                // pushed twice.
                if (navController.currentDestination?.id != target) navController.navigate(target)
            }
        } else {
            // These flags bring an existing MainActivity forward instead of stacking a new one.
            // The target id is passed under "music.navigate.tab".
            sheet.startActivity(
                Intent(host, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("music.navigate.tab", target),
            )
        }
    }
}
