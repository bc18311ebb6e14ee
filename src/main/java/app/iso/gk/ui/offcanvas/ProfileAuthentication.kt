/*
 * Gates an action on profile authorization. Nothing happens for a finishing host or an unknown
 * profile, and an already authorized profile runs done at once unless force is set. Otherwise a
 * ProfileAuthResultFragment is attached under TAG to show the unlock screen.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity

/** Verifies a profile, running its completion directly when it is already authorized. */
object ProfileAuthentication {
    const val TAG = "profile-authentication"

    fun require(host: FragmentActivity, id: String, force: Boolean = false, setupDevice: Boolean = false, done: () -> Unit) {
        if (host.isFinishing || host.isDestroyed || GalleryProfiles.list(host).none { it.id == id }) return
        if (!force && ProfileSecurity.authorized(host, id)) return done()
        // If state is already saved or a prompt is already attached, done is dropped.
        if (host.supportFragmentManager.isStateSaved || host.supportFragmentManager.findFragmentByTag(TAG) != null) return
        // commitNow attaches the fragment synchronously, so a second call finds it by TAG.
        host.supportFragmentManager.beginTransaction().add(
            ProfileAuthResultFragment().apply {
                arguments = Bundle().apply {
                    putString("profile", id)
                    putBoolean("setupDevice", setupDevice)
                }
                success = done
            },
            TAG
        ).commitNow()
    }
}
