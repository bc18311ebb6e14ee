/*
 * Shows one bottom sheet that either lists the gallery profiles or, once a profile is focused,
 * lists the actions for that profile, and swaps between the two by rebuilding the contents of a
 * single root container. The render method picks the screen from focusedProfile, and options, the
 * header back button and each action change that field and call render again. While the sheet is
 * started, a listener on the "gallery_profiles" preferences re-renders the sheet after every
 * change. The companion functions open the sheet, jump straight to a profile's settings, and
 * switch the active profile behind ProfileAuthentication, then dismiss every dialog and refresh
 * the activity.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.iso.gk.utils.SettingsSharedPrefs
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.screens.ProfileChooserRow
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Profile switcher, manager, and settings editor in one sheet. */
class ProfilesSheet : BottomSheetDialogFragment() {
    /**
     * Holds the id of the profile whose action menu is shown, or null for the profile list. If the
     * profile with this id no longer exists, render falls back to the list.
     */
    private var focusedProfile: String? = null
    /**
     * Holds the container whose single child render replaces. It is assigned in onCreateView
     * before the first render, so render cannot run before the view exists.
     */
    private lateinit var root: FrameLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Builds a new root each time the view is created, and the first render fills it.
        root = FrameLayout(requireContext())
        root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        render()
        return root
    }

    override fun onStart() {
        super.onStart()
        // The listener is added here and removed in onStop, so only a started sheet reacts to
        // profile changes. It is kept in a field because Android holds these listeners only by
        // weak reference.
        requireContext()
            .getSharedPreferences("gallery_profiles", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(listener)
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // Opens the sheet fully expanded, and skipCollapsed makes a downward drag dismiss it
            // instead of leaving it at the collapsed height.
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
    }

    override fun onStop() {
        requireContext()
            .getSharedPreferences("gallery_profiles", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(listener)
        super.onStop()
    }

    private fun render() {
        val context = requireContext()
        // Looks the focused id up again on every render, so the sheet never shows a menu for a
        // profile that has been deleted.
        val profile = focusedProfile?.let { id ->
            GalleryProfiles.list(context).firstOrNull { it.id == id }
        }
        if (profile != null) {
            renderOptions(profile)
            return
        }

        val menu = GroupedMenuUi(context)
        menu.header("Profiles") { dismiss() }
        menu.navigationButton("Create profile") {
            // When no more profiles may be created, the Pro sheet opens instead of the album
            // picker.
            if (GalleryProfiles.canCreate(context)) {
                ProfileAlbumsSheet.show(parentFragmentManager)
            } else {
                showPro()
            }
        }
        menu.column.addView(TextView(context).apply {
            text = "Free: 1 custom profile · Pro: unlimited profiles" +
                if (ReleaseCapabilities.LIMITS_PREVIEW_ONLY) " · Dev preview" else ""
            textSize = 13f
        })
        menu.column.addView(TextView(context).apply {
            text = "Choose albums for each profile. Other app settings and your files stay unchanged."
            setPadding(0, menu.dp(8), 0, menu.dp(8))
        })

        // Reads these values once per render. The Compose content captures them, so the rows
        // change only when the preference listener calls render again and rebuilds this view.
        val active = GalleryProfiles.active(context)
        val profiles = GalleryProfiles.list(context)
        val compose = ComposeView(context).apply {
            // Disposes the composition when the view leaves the window. The view is dropped each
            // time render clears root.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                SharedAndroidTheme(this) {
                    val style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp)
                    Column {
                        // The "all-media" profile with no albums is labelled "All albums", and
                        // every other profile shows its album count, for example "3 albums".
                        // Tapping a row goes through activate and its authentication, and the
                        // overflow icon opens options.
                        profiles.forEach { item ->
                            ProfileChooserRow(
                                name = item.name,
                                albumSummary = if (
                                    item.id == "all-media" && item.albums.isEmpty()
                                ) "All albums" else "${item.albums.size} albums",
                                active = item.id == active.id,
                                onOpen = { activate(requireActivity(), item.id) },
                                options = { description ->
                                    HeaderAction(description, { options(item) }) {
                                        Icon(Icons.Filled.MoreVert, contentDescription = null)
                                    }
                                },
                                nameStyle = style,
                                summaryStyle = style,
                                contentPadding = PaddingValues(horizontal = 8.dp),
                            )
                        }
                    }
                }
            }
        }
        menu.column.addView(compose, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // Clears the previous screen first, so root only ever holds one scroll view.
        root.removeAllViews()
        root.addView(menu.scroll, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
    }

    private fun showPro() {
        // The tag lookup keeps repeated taps from stacking several Pro sheets.
        if (parentFragmentManager.findFragmentByTag("obvoto-pro") == null) {
            ProSheet().show(parentFragmentManager, "obvoto-pro")
        }
    }

    /**
     * Opens the avatar editor and applies the "avatar" string it returns. Because the result
     * listener is bound to viewLifecycleOwner, a result that arrives after this sheet's view is
     * destroyed is not delivered here.
     */
    private fun avatar(p: GalleryProfiles.Profile) {
        val key = "profile-avatar-edit"
        parentFragmentManager.setFragmentResultListener(
            key,
            viewLifecycleOwner,
        ) { _, result ->
            val auto = result.getString("avatar") ?: return@setFragmentResultListener
            GalleryProfiles.avatar(requireContext(), p.id, auto)
            // Re-activates the edited profile only when it is the active one, so the new avatar
            // shows up immediately.
            if (GalleryProfiles.active(requireContext()).id == p.id) {
                activate(requireActivity(), p.id)
            }
        }
        ProfileAvatarSheet().apply {
            arguments = Bundle().apply {
                putString("result", key)
                putString("name", p.name)
                putString("avatar", p.avatar)
                putInt("mode", p.mode)
                // A Bundle cannot store a null Int, so hasColor records whether a color exists,
                // and TRANSPARENT only fills the slot.
                putBoolean("hasColor", p.color != null)
                putInt("color", p.color ?: Color.TRANSPARENT)
            }
        }.show(parentFragmentManager, "profile-avatar")
    }

    private fun options(p: GalleryProfiles.Profile) {
        val context = requireContext()
        // A locked profile must pass authentication first. The callback calls options again, and
        // the isAdded check skips it if the sheet was dismissed in the meantime.
        if (!ProfileSecurity.authorized(context, p.id)) {
            ProfileAuthentication.require(requireActivity(), p.id) {
                if (isAdded) options(p)
            }
            return
        }
        focusedProfile = p.id
        render()
    }

    private fun renderOptions(p: GalleryProfiles.Profile) {
        val context = requireContext()
        // When "all-media" is the only profile, it offers just the theme and security actions.
        // "all-media" never gets "Delete profile".
        val actions = if (p.id == "all-media" && GalleryProfiles.list(context).size == 1) {
            listOf("Theme & color", "Security & lock")
        } else {
            listOf(
                "Edit name & albums",
                "Theme & color",
                "Avatar",
                "Security & lock",
                "Move up",
                "Move down",
            ) + if (p.id == "all-media") emptyList() else listOf("Delete profile")
        }
        val menu = GroupedMenuUi(context)
        // The header's back action returns to the profile list.
        menu.header(p.name) {
            focusedProfile = null
            render()
        }
        actions.forEach { action ->
            menu.sharedRow(
                title = action,
                destructive = action == "Delete profile",
            ) {
                // Every action first returns the sheet to the list and then runs. Later preference
                // changes re-render that list.
                focusedProfile = null
                render()
                when (action) {
                    "Edit name & albums" -> ProfileAlbumsSheet.show(parentFragmentManager, p.id)
                    "Theme & color" -> ThemeChooserSheet.show(parentFragmentManager, profileId = p.id)
                    "Avatar" -> avatar(p)
                    "Security & lock" -> ProfileSecuritySheet.open(requireActivity(), p.id)
                    "Move up" -> GalleryProfiles.move(requireContext(), p.id, -1)
                    "Move down" -> GalleryProfiles.move(requireContext(), p.id, 1)
                    "Delete profile" -> showSharedConfirmation(requireActivity(),
                        title = "Delete ${p.name}?",
                        message = "Only this profile will be removed. Its albums and files will stay on your device.",
                        confirmLabel = "Delete profile",
                        dismissLabel = getString(android.R.string.cancel),
                        owner = viewLifecycleOwner,
                        tag = "profile-delete-confirmation",
                    ) {
                        // Records whether the profile is active before deleting it, because the
                        // switch afterwards depends on the state before the deletion.
                        val active = GalleryProfiles.active(requireContext()).id == p.id
                        try {
                            GalleryProfiles.delete(requireContext(), p.id)
                        } catch (_: ProfileSecurity.StorageFailure) {
                            MaterialAlertDialogBuilder(requireContext())
                                .setTitle(R.string.profile_cleanup_incomplete)
                                .setMessage(R.string.profile_cleanup_incomplete_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                        }
                        // Deleting the active profile switches to "all-media", which may require
                        // authentication. Otherwise the list is simply redrawn.
                        if (active) {
                            activate(requireActivity(), "all-media")
                        } else {
                            render()
                        }
                    }
                }
            }
        }
        root.removeAllViews()
        root.addView(menu.scroll, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
    }

    /**
     * Posts the re-render to the view's queue, so it runs on the main thread after the change. It
     * checks view again because the view may be destroyed before the posted block runs.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        view?.post { if (view != null) render() }
    }

    companion object {
        const val TAG = "gallery-profiles"

        fun show(manager: FragmentManager) {
            // Does nothing once state is saved or while a sheet with this tag already exists,
            // which avoids a duplicate sheet or an exception from showing after state is saved.
            if (!manager.isStateSaved && manager.findFragmentByTag(TAG) == null) {
                ProfilesSheet().show(manager, TAG)
            }
        }

        /**
         * Authenticates first, then shows the sheet synchronously with showNow, so onCreateView
         * has set root before options renders into it. If no profile has this id, the sheet stays
         * on the list.
         */
        fun showSettings(host: FragmentActivity, id: String) {
            ProfileAuthentication.require(host, id) {
                val manager = host.supportFragmentManager.takeIf { !it.isStateSaved } ?: return@require
                val sheet = manager.findFragmentByTag(TAG) as? ProfilesSheet
                    ?: ProfilesSheet().also { it.showNow(manager, TAG) }
                GalleryProfiles.list(host).firstOrNull { it.id == id }?.let(sheet::options)
            }
        }

        fun activate(host: FragmentActivity, id: String) {
            ProfileAuthentication.require(host, id) { activateAuthorized(host, id) }
        }

        /**
         * Captures the previous profile id and night mode before switching, so the callback can
         * tell what actually changed.
         */
        private fun activateAuthorized(host: FragmentActivity, id: String) {
            val previousId = GalleryProfiles.active(host).id
            val previousTheme = AppCompatDelegate.getDefaultNightMode()
            ProfileActivation.switch(host, id) {
                // Dismisses every dialog fragment on the activity, including this sheet, with
                // state loss allowed.
                host.supportFragmentManager.fragments
                    .filterIsInstance<DialogFragment>()
                    .forEach { it.dismissAllowingStateLoss() }
                CrossAlbumSelection.clear()
                // Re-selecting the current profile adds no "switched" extra. Otherwise the extra
                // carries the new active profile's name.
                if (previousId != id) {
                    host.intent.putExtra(
                        "app.iso.gk.PROFILE_SWITCHED",
                        GalleryProfiles.active(host).name,
                    )
                }
                // If the album info screen is showing, it pops back to the albums screen, leaving
                // albums on top.
                if (host is MainActivity) {
                    val fragment = host.supportFragmentManager
                        .findFragmentById(R.id.main_nav_host_fragment) as? NavHostFragment
                    val navigationController = fragment?.navController
                    if (
                        navigationController?.currentDestination?.id ==
                        R.id.albumInfoFragment
                    ) {
                        navigationController.popBackStack(
                            R.id.albumsFragment,
                            inclusive = false,
                        )
                    }
                }
                // setDefaultNightMode recreates started activities itself when the effective
                // day/night state changes, so recreate() runs only when that state stays the same
                // (read for the system mode from the application, as AppCompat does), giving one
                // recreation either way.
                if (previousTheme != SettingsSharedPrefs.getTheme(host)) {
                    AppCompatDelegate.setDefaultNightMode(SettingsSharedPrefs.getTheme(host))
                }
                // For example, going from MODE_NIGHT_YES to MODE_NIGHT_NO changes the dark result,
                // so setDefaultNightMode handles the recreation. Going from MODE_NIGHT_YES to a
                // system mode that is also dark leaves the result unchanged, so recreate runs
                // here.
                if (AppAppearance.dark(host, previousTheme) == AppAppearance.dark(host.applicationContext, SettingsSharedPrefs.getTheme(host))) host.recreate()
            }
        }
    }
}
