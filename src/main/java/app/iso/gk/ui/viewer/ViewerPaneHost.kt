package app.iso.gk.ui.viewer

import app.iso.gk.model.MediaItemObj

/**
 * An activity that shows media beside browser panes. Each browser pane keeps its own media list,
 * and a starred split can open in the host instead of a new viewer.
 */
interface ViewerPaneHost {
    var browserMediaItems: List<MediaItemObj>
    var leftBrowserMediaItems: List<MediaItemObj>

    /** Opens [entry] in this host; false when the host cannot show it. */
    fun openStarredSplit(entry: SplitViewBookmarks.Entry): Boolean
}
