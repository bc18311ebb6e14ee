/*
 * Builds an outlined button that shows and edits the preferred folder kept by DuplicateKeeper. A
 * tap opens MainActivity in picker mode through a launcher registered when this control is
 * constructed. An OK result carrying a path saves that path. A long press clears the preference.
 * Every change ends in render, which rewrites the label from the stored value.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.DuplicateKeeper
import com.google.android.material.button.MaterialButton

internal class DuplicateKeeperFolderControl(
    private val fragment: Fragment,
) {
    private var button: MaterialButton? = null
    /**
     * This runs as a property initializer, so the control must be built early in the fragment's
     * lifecycle; registration is refused once the fragment is past its created state.
     */
    private val picker: ActivityResultLauncher<Intent> = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringExtra("app.iso.gk.SOURCE_PATH")?.let {
                DuplicateKeeper.prefer(fragment.requireContext(), it)
            }
        }
        // This also runs on a cancelled or failed result; it only refreshes the label.
        render()
    }

    fun create(): MaterialButton = MaterialButton(
        fragment.requireContext(),
        null,
        R.attr.materialButtonOutlinedStyle,
    ).also { created ->
        button = created
        created.isAllCaps = false
        created.setOnClickListener {
            picker.launch(
                Intent(created.context, MainActivity::class.java)
                    .putExtra("app.iso.gk.SOURCE_PICKER", true),
            )
        }
        created.setOnLongClickListener {
            // Passing null clears the stored preference, so the label falls back to the default
            // text.
            DuplicateKeeper.prefer(created.context, null)
            render()
            true
        }
        render()
    }

    private fun render() {
        // Before create() runs there is no button, so render does nothing.
        val created = button ?: return
        val label = DuplicateKeeper.preferred(created.context) ?: "No preferred folder"
        created.text = "Prefer identical copies in: $label"
        created.contentDescription =
            "${created.text}. Choose a folder. Long press to reset. " +
            "Applies to new scan recommendations; favorites and pins take priority."
        // Allows long folder paths to wrap instead of being cut to one line.
        created.maxLines = 3
    }
}
