/*
 * Holds the browser and viewer item lists, positions, right-pane playback progress and mute flags
 * in a ViewModel, so these plain, non-observable fields outlive configuration changes.
 */
package app.iso.gk.ui.viewer

import androidx.lifecycle.ViewModel
import app.iso.gk.model.MediaItemObj

class ViewerPaneState : ViewModel() {
    var leftBrowserItems: List<MediaItemObj> = emptyList()
    var browserItems: List<MediaItemObj> = emptyList()
    var viewerItems: List<MediaItemObj>? = null
    var position: Int = 0
    var rightItems: List<MediaItemObj> = emptyList()
    var rightPosition: Int = 0
    var rightPlaybackMs: Long = 0L
    var rightWasPlaying: Boolean = true
    var leftMuted: Boolean? = null
    var rightMuted: Boolean? = null
}
