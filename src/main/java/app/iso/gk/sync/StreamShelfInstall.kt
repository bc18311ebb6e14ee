package app.iso.gk.sync

import android.view.ViewGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment

/** Adds a shelf of each paired device's shared folders under [appBar]. */
fun Fragment.installStreamShelf(appBar: ViewGroup, library: Boolean) = installStreamShelf(this, appBar, library, false)

/**
 * One shelf per paired device with sync on; a device that shares nothing, or cannot be reached,
 * shows no shelf. Each shelf reloads its folders once a minute.
 */
fun installStreamShelf(fragment: Fragment, appBar: ViewGroup, library: Boolean, music: Boolean) {
    val context = fragment.requireContext()
    if (!DeviceSync.enabled(context)) return
    val cfg = DeviceSync.config(context)
    val peers = SyncPeers.ids(cfg).filter { runCatching { SyncPeerControl.enabled(SyncPeers.view(cfg, it)) }.getOrDefault(false) }
    if (peers.isEmpty()) return
    appBar.addView(ComposeView(context).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            MaterialTheme {
                Column { for (peer in peers) {
                    val browser = RemoteFolderBrowser(fragment, peer)
                    val device = runCatching { SyncPeers.view(cfg, peer).getJSONObject("peer").optString("name", "Paired device") }.getOrDefault("Paired device")
                    StreamShelf(peer, device, library, null, browser::page, browser::thumbnail, { browser.show(it) }, browser::media, music)
                } }
            }
        }
    })
}
