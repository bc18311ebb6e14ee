/*
 * Shared app-widget provider that each subclass configures with a kind string. Updates, option
 * changes and REFRESH broadcasts hand that kind to WidgetUpdates.render on WidgetUpdates.scope,
 * with goAsync keeping the broadcast alive. PLAY, NEXT and PREVIOUS broadcasts connect a
 * MediaController to MusicPlaybackService and apply one command once the controller is ready. They
 * then call WidgetUpdates.musicChanged after a short delay. A local finished flag, only touched on
 * the main thread, lets the timeout or the command path, whichever comes first, release the
 * controller and finish the broadcast once.
 */
package app.iso.gk.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import app.iso.gk.ui.viewer.MusicPlaybackService
import app.iso.gk.utils.AppLock

import kotlinx.coroutines.launch

/**
 * kind is passed to every render and, when it is "Albums", also drives removal of stored album
 * selections on deletion.
 */
open class GalleryWidget(
    private val kind: String,
) : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        // goAsync lets the coroutine outlive this method, and the finally block ends the broadcast
        // even if render throws.
        val pending = goAsync()
        WidgetUpdates.scope.launch {
            try {
                WidgetUpdates.render(context, kind)
            } finally {
                pending.finish()
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            REFRESH -> {
                val pending = goAsync()
                WidgetUpdates.scope.launch {
                    try {
                        WidgetUpdates.render(context, kind)
                    } finally {
                        pending.finish()
                    }
                }
            }
            PLAY, NEXT, PREVIOUS -> {
                // While the app lock is enabled, media commands are dropped before any controller
                // is built.
                if (AppLock.enabled(context)) return
                val pending = goAsync()
                val mainHandler = Handler(Looper.getMainLooper())
                // If building the token or controller throws, the broadcast is finished at once;
                // no timeout has been posted yet, so nothing else runs.
                val future = try {
                    val appContext = context.applicationContext
                    val token = SessionToken(
                        appContext,
                        ComponentName(appContext, MusicPlaybackService::class.java),
                    )
                    MediaController.Builder(appContext, token).buildAsync()
                } catch (e: Exception) {
                    Log.w("GalleryWidgets", "Playback unavailable", e)
                    pending.finish()
                    return
                }

                var finished = false

                // Runs once, whether the timeout or the command completes first.
                fun finish() {
                    if (!finished) {
                        finished = true
                        MediaController.releaseFuture(future)
                        pending.finish()
                    }
                }

                // The 7-second timeout covers a controller that never connects; once it runs, the
                // listener sees finished and does nothing.
                val timeout = Runnable(::finish)
                mainHandler.postDelayed(timeout, MEDIA_CONTROLLER_TIMEOUT_MS)
                future.addListener(
                    {
                        if (!finished) {
                            // runCatching absorbs failures from get or the player calls, so the
                            // refresh and finish below still happen.
                            runCatching {
                                val player = future.get()
                                // An empty queue receives no command, but the music widgets are
                                // still refreshed.
                                if (player.mediaItemCount > 0) {
                                    when (intent.action) {
                                        PLAY -> if (player.isPlaying) player.pause() else player.play()
                                        NEXT -> player.seekToNextMediaItem()
                                        PREVIOUS -> player.seekToPreviousMediaItem()
                                    }
                                }
                            }
                            // Refreshes music widgets 400 ms after the command; the timeout stays
                            // posted, but its finish call does nothing once this one has run.
                            mainHandler.postDelayed({
                                WidgetUpdates.musicChanged(context)
                                finish()
                            }, 400)
                        }
                    },
                    context.mainExecutorCompat(),
                )
            }
            else -> super.onReceive(context, intent)
        }
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        // Only the Albums kind stores a selection per widget, removed here for each deleted id;
        // other kinds do nothing.
        if (kind == "Albums") ids.forEach { AlbumWidgetSelection.remove(context, it) }
    }

    /**
     * A resize reruns a full render for this kind; onUpdate ignores the wrapped id.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        options: Bundle,
    ) = onUpdate(context, manager, intArrayOf(id))

    companion object {
        private const val MEDIA_CONTROLLER_TIMEOUT_MS = 7_000L
        const val REFRESH = "app.iso.gk.widget.REFRESH"
        const val PLAY = "app.iso.gk.widget.PLAY"
        const val NEXT = "app.iso.gk.widget.NEXT"
        const val PREVIOUS = "app.iso.gk.widget.PREVIOUS"
    }
}
