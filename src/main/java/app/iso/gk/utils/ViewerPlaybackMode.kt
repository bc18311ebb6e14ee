/*
 * Lists the viewer playback modes, each tied to a shared option that supplies its labels. The
 * companion stores the chosen mode in preferences and finds the next video circularly.
 */
package app.iso.gk.utils

import android.content.Context
import app.obvoto.shared.controls.ViewerPlaybackOption

enum class ViewerPlaybackMode(val option: ViewerPlaybackOption) {
    LOOP_ONE(ViewerPlaybackOption.LoopOne), PLAY_ONCE(ViewerPlaybackOption.PlayOnce), SLIDESHOW(ViewerPlaybackOption.Slideshow);
    val label get() = option.dialogLabel
    val shortLabel get() = option.shortLabel
    companion object {
        /**
         * A missing or unrecognised stored name makes valueOf throw, and the error is turned into
         * LOOP_ONE.
         */
        fun get(c: Context) = runCatching { valueOf(c.getSharedPreferences("viewer_playback_mode", Context.MODE_PRIVATE).getString("mode", LOOP_ONE.name)!!) }.getOrDefault(LOOP_ONE)
        fun set(c: Context, mode: ViewerPlaybackMode) { c.getSharedPreferences("viewer_playback_mode", Context.MODE_PRIVATE).edit().putString("mode", mode.name).apply() }
        fun nextVideo(current: Int, videoFlags: List<Boolean>): Int? {
            val size = videoFlags.size
            // Searches forward with wraparound and never returns current itself. With flags
            // [true,false,false,false] and current 3, step 1 gives floorMod(4,4)=0. It returns
            // null when no other video exists.
            return (1 until size).firstNotNullOfOrNull { step -> Math.floorMod(current + step, size).takeIf { videoFlags[it] } }
        }
    }
}
