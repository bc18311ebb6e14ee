/*
 * Shows a bottom sheet where the user picks albums and folders for a profile. It runs either as
 * the first step of a create/edit wizard or, in music-folder mode, as a single step that saves
 * right away. Draft fields come from saved instance state first, then from the stored profile,
 * then from defaults. The embedded AlbumsFragment reports picks through AlbumChoiceHost into
 * chosenAlbums, and each change bumps a Compose revision counter and refreshes the picker. The
 * primary button validates and then either saves or opens the theme sheet, whose result opens the
 * avatar sheet, whose result saves through finishProfile.
 */
package app.iso.gk.ui.offcanvas

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentManager
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.mainnavigation.AlbumsFragment
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.SettingsSharedPrefs
import app.obvoto.shared.screens.ProfileAlbumChoice
import app.obvoto.shared.screens.ProfileAlbumSelection
import app.obvoto.shared.screens.ProfileAlbumSelectionModes
import app.obvoto.shared.screens.ProfileDraftActions
import app.obvoto.shared.screens.ProfileDraftName
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File
import kotlin.math.min

class ProfileAlbumsSheet : BottomSheetDialogFragment(), AlbumChoiceHost {
    /**
     * Shared with the child picker through AlbumChoiceHost; its keys are folder paths, and they
     * are what gets validated and saved.
     */
    override val chosenAlbums = GallerySelection()

    /**
     * Held in Compose state so the name field and its error text recompose when these change.
     */
    private var name by mutableStateOf(TextFieldValue(""))
    private var nameError: String? by mutableStateOf(null)
    /**
     * Works as a counter, not a flag: every increment restarts the LaunchedEffect keyed on it, so
     * a second failed validation refocuses the field even if the error text is unchanged.
     */
    private var nameFocusRequest by mutableIntStateOf(0)
    private var draftMode = -1
    /**
     * Null means no custom colour; it is stored as an int plus a boolean flag wherever a Bundle is
     * involved.
     */
    private var draftColor: Int? = null
    private var editing: String? = null
    private var draftAvatar = "person"
    private val themeKey = "profile-setup-theme"
    private val avatarKey = "profile-setup-avatar"
    /**
     * Music mode changes the title, hides the name field, and makes the primary button save
     * directly without the theme and avatar steps.
     */
    private val musicFolders get() = arguments?.getBoolean("musicFolders") == true
    /**
     * Returns null until onViewCreated has committed the picker into the content frame.
     */
    private fun picker() = childFragmentManager.findFragmentById(R.id.profile_album_content) as? AlbumsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editing = arguments?.getString("profile")
        val profile = GalleryProfiles.list(requireContext()).find { it.id == editing }
        name = TextFieldValue(savedInstanceState?.getString("name") ?: profile?.name.orEmpty())
        nameError = savedInstanceState?.getString("nameError")
        // Once a bundle exists, getInt always returns an Int, so the profile's mode or the app
        // theme is used only on a fresh open.
        draftMode = savedInstanceState?.getInt("mode") ?: profile?.mode ?: SettingsSharedPrefs.getTheme(requireContext())
        draftColor = when {
            // On restore the colour survives only when "custom" was saved as true; for example
            // custom=false with color=0 gives null.
            savedInstanceState != null -> savedInstanceState.getInt("color").takeIf { savedInstanceState.getBoolean("custom") }
            profile != null -> profile.color
            else -> AppAppearance.seed(requireContext())
        }
        draftAvatar = savedInstanceState?.getString("avatar") ?: profile?.avatar ?: "person"
        chosenAlbums.setRangeMode(savedInstanceState?.getBoolean("rangeMode") == true)
        // A saved list, even an empty one, wins over the profile's albums, so clearing the
        // selection and then rotating stays cleared.
        chosenAlbums.replace(savedInstanceState?.getStringArrayList("selected") ?: profile?.albums ?: emptySet())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val ui = GroupedMenuUi(context)
        val root = LinearLayout(context).apply {
            // Height is the smaller of 900dp and 90% of the screen; for a 2000px screen at density
            // 2.75, 900dp is 2475px, so the root is 1800px tall.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, min(ui.dp(900), (resources.displayMetrics.heightPixels * .9f).toInt()))
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
        }

        // GallerySelection is not Compose state, so the header reads this counter to subscribe to
        // selection changes.
        val selectionRevision = mutableIntStateOf(0)
        root.addView(ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            if (musicFolders) "Add music to profile"
                            else "Step 1 of 3 \u00b7 " + (if (editing == null) "Create profile" else "Edit profile"),
                            Modifier.padding(start = 4.dp, bottom = 12.dp),
                            style = MaterialTheme.typography.headlineSmall.copy(fontSize = 22.sp),
                        )
                        if (musicFolders) Text(
                            "Choose music albums below, or tap the highlighted folder button to select a folder from your device.",
                            Modifier.padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
                        ) else {
                            val focus = remember { FocusRequester() }
                            // The effect skips the initial value 0, so opening the sheet never
                            // steals focus.
                            LaunchedEffect(nameFocusRequest) { if (nameFocusRequest > 0) focus.requestFocus() }
                            // Editing the name clears any pending validation error.
                            ProfileDraftName(name, { name = it; nameError = null }, Modifier.focusRequester(focus), nameError, "Give your profile a name you'll recognize", MaterialTheme.typography.bodyLarge.copy(fontSize = 21.sp))
                        }
                        // Read so this content recomposes whenever the selection changes.
                        selectionRevision.intValue
                        val selected = chosenAlbums.size()
                        // A stored all-media profile with nothing selected means every album is
                        // included.
                        val selectionStatus = if (editing == "all-media" && selected == 0) {
                            "All albums \u00b7 select folders to limit"
                        } else {
                            val noun = if (selected == 1) "album/folder" else "albums/folders"
                            "$selected $noun selected"
                        }
                        ProfileAlbumSelection(
                            selected = chosenAlbums.keys.map { ProfileAlbumChoice(it, File(it).name.ifBlank { it }) },
                            status = selectionStatus,
                            onUnselect = { chosenAlbums.toggle(it) },
                            preview = {},
                            modes = ProfileAlbumSelectionModes(
                                range = chosenAlbums.rangeMode,
                                rangeDescription = getString(R.string.selection_range_mode),
                                singleDescription = getString(R.string.selection_single_mode),
                                onRangeChange = { chosenAlbums.setRangeMode(it) },
                            ),
                        )
                    }
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Removed again in onDestroyView so the selection does not keep calling into a destroyed
        // view.
        chosenAlbums.onChanged = {
            selectionRevision.intValue++
            picker()?.refreshAlbumChoices()
        }

        // Zero height with weight 1 lets the picker fill whatever space the header and action bar
        // leave.
        root.addView(FrameLayout(context).apply { id = R.id.profile_album_content }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        root.addView(ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this) {
                    ProfileDraftActions(
                        nextLabel = if (musicFolders) "Save folders" else "Next: theme",
                        onCancel = { dismiss() },
                        onNext = {
                            try {
                                // ProfileLimitReached opens the Pro sheet; any other
                                // IllegalArgumentException shows its message under the name and
                                // refocuses the field.
                                GalleryProfiles.validate(context, editing, name.text, chosenAlbums.keys.toSet())
                                nameError = null
                                if (musicFolders) finishProfile() else openTheme()
                            } catch (_: GalleryProfiles.ProfileLimitReached) {
                                showPro()
                            } catch (e: IllegalArgumentException) {
                                nameError = e.message
                                nameFocusRequest++
                            }
                        },
                    )
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return root
    }

    /**
     * Albums without a folder path are ignored; in range mode a tap starts a range instead of
     * toggling one album.
     */
    override fun chooseAlbum(album: Album) { album.folderPath?.let { if (chosenAlbums.rangeMode) chosenAlbums.startRange(it) else chosenAlbums.toggle(it) } }

    /**
     * The tree URI is persisted only if it is new, and only then is the library asked to refresh
     * that granted folder.
     */
    override fun chooseFolder(path: String, uri: Uri) {
        chosenAlbums.select(path)
        if (!SettingsSharedPrefs.getExternalMediaTreeUris(requireContext()).contains(uri)) {
            SettingsSharedPrefs.addExternalMediaTreeUri(uri, requireContext())
            (requireActivity().application as App).libraryViewModel.refreshGrantedFolder(uri)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are tied to the view lifecycle; the avatar step is posted so it runs after the
        // current result delivery, and isAdded skips it if this sheet is already gone.
        parentFragmentManager.setFragmentResultListener(themeKey, viewLifecycleOwner) { _, result ->
            draftMode = result.getInt("mode")
            draftColor = result.getInt("color").takeIf { result.getBoolean("custom") }
            view.post { if (isAdded) openAvatar() }
        }
        parentFragmentManager.setFragmentResultListener(avatarKey, viewLifecycleOwner) { _, result ->
            draftAvatar = result.getString("avatar") ?: draftAvatar
            // "back" from the avatar sheet returns to the theme step; anything else completes the
            // wizard.
            view.post { if (isAdded) if (result.getBoolean("back")) openTheme() else finishProfile() }
        }
        // The picker is added only on first creation, because after recreation the fragment
        // manager restores it; commitNow makes picker() usable immediately.
        if (childFragmentManager.findFragmentById(R.id.profile_album_content) == null) childFragmentManager.beginTransaction().replace(R.id.profile_album_content, AlbumsFragment()).commitNow()
        // Posted so the picker's view exists before it focuses the system folder button.
        if (musicFolders) view.post { if (isAdded) picker()?.focusSystemFolderPicker() }
    }

    /**
     * Passes the current draft so the theme sheet opens on the mode and colour already chosen.
     */
    private fun openTheme() { ThemeChooserSheet.draft(parentFragmentManager, themeKey, draftMode, draftColor) }
    /**
     * The tag check stops repeated results from stacking avatar sheets; hasColor plus color carry
     * the nullable draft colour.
     */
    private fun openAvatar() { if (parentFragmentManager.findFragmentByTag("profile-setup-avatar") == null) ProfileAvatarSheet().apply { arguments = Bundle().apply { putString("result", avatarKey); putString("name", name.text); putString("avatar", draftAvatar); putInt("mode", draftMode); putBoolean("hasColor", draftColor != null); putInt("color", draftColor ?: 0); putBoolean("wizard", true) } }.showNow(parentFragmentManager, "profile-setup-avatar") }
    private fun showPro() { if (parentFragmentManager.findFragmentByTag("obvoto-pro") == null) ProSheet().show(parentFragmentManager, "obvoto-pro") }

    private fun finishProfile() {
        try {
            // Captured before saving, because whether this was a new profile decides the
            // activation below.
            val created = editing == null
            val saved = GalleryProfiles.save(requireContext(), editing, name.text, chosenAlbums.keys.toSet(), draftMode to draftColor, draftAvatar)
            // The host activity is taken before dismiss, so activation uses that reference rather
            // than this fragment's state.
            val host = requireActivity()
            dismiss()
            // A new profile is always activated; an edited one is reactivated only if it is the
            // active profile.
            if (created || GalleryProfiles.active(host).id == saved.id) ProfilesSheet.activate(host, saved.id)
        } catch (required: GalleryProfiles.ProfileAuthenticationRequired) {
            // After successful authentication the whole save is retried, but only while this sheet
            // is still attached.
            ProfileAuthentication.require(requireActivity(), required.profileId) { if (isAdded) finishProfile() }
        } catch (_: GalleryProfiles.ProfileLimitReached) { showPro() } catch (e: IllegalArgumentException) { nameError = e.message }
    }

    /**
     * Opens fully expanded and skips the collapsed state, so dragging down dismisses instead of
     * stopping halfway.
     */
    override fun onStart() { super.onStart(); (dialog as? BottomSheetDialog)?.behavior?.apply { state = BottomSheetBehavior.STATE_EXPANDED; skipCollapsed = true } }

    override fun onSaveInstanceState(out: Bundle) {
        out.putBoolean("rangeMode", chosenAlbums.rangeMode)
        out.putString("name", name.text); out.putString("nameError", nameError); out.putStringArrayList("selected", ArrayList(chosenAlbums.keys)); out.putInt("mode", draftMode)
        // A Bundle cannot hold a null Int, so the colour is written as 0 plus a "custom" flag,
        // matching how onCreate reads it back.
        out.putInt("color", draftColor ?: 0); out.putBoolean("custom", draftColor != null); out.putString("avatar", draftAvatar)
        super.onSaveInstanceState(out)
    }

    /**
     * Clears the callback before the view goes away so selection changes no longer touch the view
     * or picker.
     */
    override fun onDestroyView() { chosenAlbums.onChanged = null; super.onDestroyView() }
    companion object {
        const val TAG = "profile-albums"
        fun show(manager: FragmentManager, id: String? = null) {
            // Returns without showing when state is already saved or a sheet with this tag exists,
            // avoiding a state-loss exception or a duplicate sheet.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            ProfileAlbumsSheet().apply { arguments = Bundle().apply { putString("profile", id) } }.showNow(manager, TAG)
        }

        /**
         * Music mode always targets an existing profile, so id is required.
         */
        fun music(manager: FragmentManager, id: String) {
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            ProfileAlbumsSheet().apply { arguments = Bundle().apply { putString("profile", id); putBoolean("musicFolders", true) } }.showNow(manager, TAG)
        }
    }
}
