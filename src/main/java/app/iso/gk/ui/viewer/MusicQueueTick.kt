/*
 * Polls the queue sheet every 500 ms on a handler. Each run refreshes the now-playing section,
 * then, while the dialog's window has focus, the playback state of each row in the mounted map,
 * and finally reposts itself. The loop ends on the first run that finds the sheet dismissed, the
 * activity destroyed or finishing, or the dialog hidden, because that run returns without
 * reposting.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import app.iso.gk.model.MediaItemObj
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class MusicQueueTick internal constructor(
    private val dismissed: Ref.BooleanRef,
    private val owner: FragmentActivity,
    private val dialog: BottomSheetDialog,
    private val mounted: LinkedHashMap<String, MusicQueueUi.SongState>,
    private val handler: Handler,
    private val previous: MusicQueueUi.TransportAction,
    private val next: MusicQueueUi.TransportAction,
    private val nowKey: Ref.ObjectRef<String?>,
    private val now: MusicQueueUi.SongState,
    private val currentTitle: ((MediaItem, MediaMetadata) -> String?)?,
    private val nowVisible: MutableState<Boolean>,
    private val context: Context,
    private val currentSettings: ((MediaItemObj) -> Unit)?
) : Runnable {
    override fun run() {
        if (dismissed.element || owner.isDestroyed || owner.isFinishing || !dialog.isShowing) {
            return
        }
        MusicQueueUi.showUpdateNow(previous, next, nowKey, now, currentTitle, nowVisible, context, currentSettings)
        val window = dialog.window
        val decorView = window?.decorView
        // Rows only refresh their playback state while the dialog has focus.
        if (decorView != null && decorView.hasWindowFocus()) {
            for (songState in mounted.values) {
                songState.updatePlayback()
            }
        }
        // The repost happens after the work, so a slow run pushes the next one back; 500 ms gives
        // about two refreshes a second.
        handler.postDelayed(this, 500L)
    }
}
