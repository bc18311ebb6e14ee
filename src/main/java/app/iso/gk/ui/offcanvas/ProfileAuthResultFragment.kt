/*
 * Shows the unlock screen once and, when it returns, runs the success callback only if the result
 * is OK, the profile still exists and it is now authorized. The profile id and setupDevice flag
 * come from the fragment arguments. The launched flag is kept in saved state, so a recreated
 * fragment does not open the unlock screen a second time.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity

/** Launches the unlock screen and runs the success callback once the profile is authorized. */
class ProfileAuthResultFragment : Fragment() {
    /**
     * This callback is not saved in the bundle, so after recreation it is null and a successful
     * unlock runs nothing.
     */
    var success: (() -> Unit)? = null
    private var launched = false
    private val result = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val id = requireArguments().getString("profile")!!
        // The host is null when the fragment is detached, and then allowed is false.
        val host = activity
        val allowed = host != null && r.resultCode == Activity.RESULT_OK &&
            GalleryProfiles.list(host).any { it.id == id } &&
            ProfileSecurity.authorized(host, id)
        // The fragment removes itself whatever the outcome, allowing state loss because the result
        // may arrive after state is saved.
        parentFragmentManager.beginTransaction()
            .remove(this).commitAllowingStateLoss()
        if (allowed && host != null && !host.isFinishing) {
            // The callback is captured first because the fragment is being removed.
            val completion = success
            // The callback is deferred to a later main-thread message, where the activity's state
            // is checked again.
            host.window.decorView.post {
                if (!host.isFinishing && !host.isDestroyed) completion?.invoke()
            }
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        launched = state?.getBoolean("launched") == true
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putBoolean("launched", launched)
        super.onSaveInstanceState(out)
    }

    override fun onResume() {
        super.onResume()
        if (!launched) {
            launched = true
            result.launch(
                Intent(requireContext(), AppUnlockActivity::class.java)
                    .putExtra(
                        "profile",
                        requireArguments().getString("profile")
                    )
                    .putExtra(
                        "setupDevice",
                        requireArguments().getBoolean("setupDevice")
                    )
            )
        }
    }
}
