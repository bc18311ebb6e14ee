/*
 * Explains the need for photo and video access and requests it, then returns to the screen that
 * opened it. Tapping "Allow access" goes through ask, which records the prompt and then launches
 * the system permission request. Both the permission result and onResume lead to returnIfGranted,
 * so returning from the app settings page is handled the same way as a grant. That method does
 * nothing until access exists. Once access exists, it refreshes the shared library view model and
 * leaves this screen.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.iso.gk.main.App
import app.iso.gk.utils.getVisualMediaPermissions
import app.iso.gk.utils.hasVisualMediaAccess

/**
 * Explains why photo and video access is needed and asks for it; once granted, the library is
 * read again and the screen that sent the user here ("returnTo") is shown.
 */
class MediaAccessFragment : Fragment() {
    /**
     * The callback ignores the per-permission result map and checks access again in
     * returnIfGranted, so a partial grant counts only if hasVisualMediaAccess accepts it.
     */
    private val request = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { returnIfGranted() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                    Text("Allow photo and video access to see your albums and library.")
                    Button(::ask, Modifier.padding(top = 16.dp)) { Text("Allow access") }
                    TextButton({
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null)))
                    }) { Text("Open app settings") }
                }
            }
        }

    override fun onResume() {
        super.onResume()
        // This covers a user who grants access in the system settings opened by the text button,
        // where no permission result arrives.
        returnIfGranted()
    }

    private fun ask() {
        // The prompt is remembered under the caller's key, so its screen asks only once by itself.
        arguments?.getString("promptKey")?.let { key ->
            requireContext().getSharedPreferences("media_access", Context.MODE_PRIVATE).edit().putBoolean(key, true).apply()
        }
        request.launch(getVisualMediaPermissions())
    }

    private fun returnIfGranted() {
        // The isAdded guard stops requireContext and findNavController from running once the
        // fragment is detached.
        if (!isAdded || !hasVisualMediaAccess(requireContext())) return
        (requireActivity().application as App).libraryViewModel.refreshVisualMediaAccess()
        val nav = findNavController()
        // A missing "returnTo" argument and an explicit 0 are handled the same way.
        val target = arguments?.getInt("returnTo") ?: 0
        // popBackStack(target, false) keeps the target destination on top and returns false when
        // the target is not on the back stack. For example, with returnTo absent, or a target that
        // is not on the stack, the screen falls back to navigateUp.
        if (target == 0 || !nav.popBackStack(target, false)) nav.navigateUp()
    }
}
