package app.iso.gk.ui.viewer

import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj

/**
 * Media list of the viewer pane hosting this fragment: the left browser pane and the other pane
 * each have their own list; outside a viewer pane host the app-wide list is used.
 */
internal var Fragment.browserMediaItems: List<MediaItemObj>
    get() = (activity as? ViewerPaneHost)?.let { host ->
        when {
            inLeftBrowser(this) -> host.leftBrowserMediaItems
            else -> host.browserMediaItems
        }
    } ?: App.mediaItems
    set(value) {
        val host = activity as? ViewerPaneHost
        // Without a ViewerPaneHost, writes go to the app-wide list, matching the getter.
        if (host == null) App.mediaItems = value else if (inLeftBrowser(this)) {
            host.leftBrowserMediaItems = value
        } else host.browserMediaItems = value
    }

private fun inLeftBrowser(fragment: Fragment): Boolean {
    // Fragment ids are container ids. Walking up the parents makes any fragment nested under the
    // left browser host use the left list.
    var current: Fragment? = fragment
    while (current != null) {
        if (current.id == R.id.viewerLeftBrowserHost) return true
        current = current.parentFragment
    }
    return false
}
