/*
 * Shows a bottom sheet where the user picks a profile avatar from a grid, then returns the pick to
 * the caller through the parent fragment manager's fragment-result API. The selected id lives in
 * Compose state. onCreate seeds it from saved state or arguments, and onSaveInstanceState writes
 * it back, so the grid recomposes on each tap and the pick survives recreation. onCreateView hosts
 * a ComposeView inside a GroupedMenuUi page and adds navigation buttons that call send. The caller
 * must put a result key in the arguments, because send reads it unconditionally.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.bundleOf
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.ProfileAvatars
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.screens.ProfileAvatarGrid
import app.obvoto.shared.screens.ProfileAvatarOption
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Theme-aware profile avatar picker; the "app" avatar is drawn from its AppCompat drawable as a bitmap. */
class ProfileAvatarSheet : BottomSheetDialogFragment() {
    /**
     * Kept in mutableStateOf so ProfileAvatarGrid, which reads it as selected, recomposes whenever
     * onSelect writes a new id.
     */
    private var chosen by mutableStateOf("person")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is checked before arguments, so a pick made before rotation wins over the
        // initial one; with neither present the id falls back to "person".
        chosen = savedInstanceState?.getString(ARG_AVATAR) ?: arguments?.getString(ARG_AVATAR) ?: "person"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(ARG_AVATAR, chosen)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val page = GroupedMenuUi(context)
        val wizard = arguments?.getBoolean("wizard") == true
        // The highlight colour is the explicit "color" argument only when "hasColor" is true;
        // otherwise it is AppAppearance's default primary for the darkness derived from "mode",
        // which is -1 when absent.
        val visual = if (arguments?.getBoolean("hasColor") == true) {
            Color(requireArguments().getInt("color"))
        } else {
            Color(AppAppearance.defaultPrimary(context, AppAppearance.dark(context, arguments?.getInt("mode", -1) ?: -1)))
        }
        val options = ProfileAvatars.choices.map { app.obvoto.shared.screens.ProfileAvatarOption(it.id, it.name) }
        page.column.addView(ComposeView(context).apply {
            // Releases the composition when the view detaches from the window or is released from
            // a pool, rather than when the fragment itself is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this) {
                Column {
                    ScreenHeader(
                        if (wizard) "Step 3 of 3 · Avatar" else "Choose avatar",
                        MaterialTheme.typography.headlineSmall.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 22.sp),
                        trailing = { HeaderAction("Close", ::dismiss) { Icon(Icons.Default.Close, null) } },
                    )
                    Text(
                        arguments?.getString(ARG_PROFILE_NAME).orEmpty(),
                        modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
                        style = MaterialTheme.typography.headlineSmall.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 22.sp),
                    )
                    ProfileAvatarGrid(
                        options = options,
                        selected = chosen,
                        onSelect = { chosen = it },
                        columns = 3,
                        minTileHeight = 112.dp,
                        spacing = 6.dp,
                        selectedColor = visual,
                        icon = { option ->
                            val icon = ProfileAvatars.drawable(option.id)
                            if (option.id == "app") {
                                // Keyed on the drawable resource id, so the 96x96 pixel conversion
                                // runs once rather than on every recomposition; requireNotNull
                                // throws if the resource cannot be resolved.
                                val bitmap = remember(icon) {
                                    requireNotNull(AppCompatResources.getDrawable(context, icon)).toBitmap(96, 96).asImageBitmap()
                                }
                                Image(bitmap, null, Modifier.size(48.dp))
                            } else {
                                // Every option except "app" is drawn as an icon tinted with the
                                // same colour used for the selected tile.
                                Icon(painterResource(icon), null, Modifier.size(48.dp), visual)
                            }
                        },
                    )
                }
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Only in wizard mode, an extra button posts the current pick with back = true, letting
        // the listener tell a step back from a save.
        if (wizard) page.navigationButton("\u2039 Theme & color") { send(true) }
        page.navigationButton(if (wizard) "Save profile" else "Apply avatar") { send(false) }
        return page.scroll
    }

    /**
     * Posts the pick and the back flag under the caller's key, then closes the sheet. The !!
     * throws if ARG_RESULT_KEY was never supplied.
     */
    private fun send(back: Boolean) {
        parentFragmentManager.setFragmentResult(
            requireArguments().getString(ARG_RESULT_KEY)!!,
            bundleOf(RESULT_CHOICE to chosen, RESULT_BACK to back),
        )
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        // Open fully expanded rather than at the collapsed peek height.
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * ARG_AVATAR and RESULT_CHOICE share the string "avatar". ARG_AVATAR is also the key for the
     * saved-state bundle, so the argument, the saved state and the result all carry the id under
     * one name.
     */
    companion object {
        const val ARG_PROFILE_NAME = "name"
        const val ARG_AVATAR = "avatar"
        const val ARG_RESULT_KEY = "result"
        const val RESULT_CHOICE = "avatar"
        const val RESULT_BACK = "back"
    }
}
