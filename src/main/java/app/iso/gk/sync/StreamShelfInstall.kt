package app.iso.gk.sync

import android.content.Context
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
    val peers = streamPeers(context)
    if (peers.isEmpty()) return
    appBar.addView(ComposeView(context).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            MaterialTheme {
                Column { for ((peer, device) in peers) {
                    val browser = RemoteFolderBrowser(fragment, peer)
                    StreamShelf(peer, device, library, null, browser::page, browser::thumbnail, { browser.show(it) }, browser::media, music)
                } }
            }
        }
    })
}

/** Each paired device with sync on, with its name; none while device sync is off. */
fun streamPeers(context: Context): List<Pair<String, String>> {
    if (!DeviceSync.enabled(context)) return emptyList()
    val cfg = DeviceSync.config(context)
    return SyncPeers.ids(cfg).filter { runCatching { SyncPeerControl.enabled(SyncPeers.view(cfg, it)) }.getOrDefault(false) }
        .map { it to runCatching { SyncPeers.view(cfg, it).getJSONObject("peer").optString("name", "Paired device") }.getOrDefault("Paired device") }
}
