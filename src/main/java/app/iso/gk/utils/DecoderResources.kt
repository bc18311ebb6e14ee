/*
 * Counts ExoPlayer instances that currently have video enabled and routes decode work through a
 * DecoderWorkGate whose capacity WorkCoordinator.decoderLimit recomputes from that count on every
 * admission check. createPlayer attaches a listener that adds the player to the count on its first
 * video enable and removes it on disable or release. decode and runThumbnail then take a gate slot
 * and report each decode to WorkCoordinator, with thumbnails queued at priority 4. Before
 * thumbnail work, Glide's memory cache may be cleared on the main thread, at most once per 5
 * seconds.
 */
package app.iso.gk.utils

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import app.obvoto.shared.screens.MediaResourceBudget
import com.bumptech.glide.Glide
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic

object DecoderResources {

    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, used as the load control's target buffer size.
     */
    const val PLAYER_BUFFER_BYTES = 16 * 1024 * 1024

    private val videoPlayers = AtomicInteger()
    /**
     * The lambda is evaluated on each wait-loop pass, so the decoder limit follows players as they
     * enable or disable video.
     */
    private val gate = DecoderWorkGate { WorkCoordinator.decoderLimit(videoPlayers.get()) }
    /**
     * elapsedRealtime in ms when a cache clear was last scheduled.
     */
    private val lastThumbnailTrim = AtomicLong()
    private val mainHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Handler(Looper.getMainLooper())
    }

    val activeVideoPlayers: Int get() = videoPlayers.get()

    private fun trimThumbnailCachesIfNeeded() {
        val app: Application = WorkCoordinator.application ?: return
        val now = SystemClock.elapsedRealtime()
        val previous = lastThumbnailTrim.get()
        if (now - previous < 5_000) return
        val runtime = Runtime.getRuntime()
        // compareAndSet lets only one of several concurrent callers that pass both checks schedule
        // the clear.
        if (MediaResourceBudget.shouldTrimThumbnailCaches(
                runtime.totalMemory() - runtime.freeMemory(), runtime.maxMemory()) &&
            lastThumbnailTrim.compareAndSet(previous, now)) {
            // Glide requires clearMemory on the main thread, hence the post.
            mainHandler.post { Glide.get(app).clearMemory() }
        }
    }

    /**
     * Time prioritisation is off for both playback kinds, so the 16 MiB byte target can stop
     * loading before the duration limits are reached. A zero back buffer keeps no already-played
     * media.
     */
    fun createLoadControl(): DefaultLoadControl =
        DefaultLoadControl.Builder()
            .setTargetBufferBytes(PLAYER_BUFFER_BYTES)
            .setBufferDurationsMsForLocalPlayback(1_000, 10_000, 250, 500)
            .setBufferDurationsMsForStreaming(5_000, 15_000, 750, 1_500)
            .setPrioritizeTimeOverSizeThresholdsForLocalPlayback(false)
            .setPrioritizeTimeOverSizeThresholdsForStreaming(false)
            .setBackBuffer(0, false)
            .build()

    @JvmStatic
    fun createPlayer(context: Context): ExoPlayer {
        val player = ExoPlayer.Builder(context.applicationContext)
            .setLoadControl(createLoadControl())
            .build()
        // Counts this player as an active video decoder at most once.
        val enabled = AtomicBoolean()
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime,
                                        counters: DecoderCounters) {
                if (enabled.compareAndSet(false, true)) {
                    videoPlayers.incrementAndGet()
                }
            }

            override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime,
                                         counters: DecoderCounters) {
                // Disable followed by release decrements only once, because the flag is already
                // false.
                if (enabled.compareAndSet(true, false)) {
                    videoPlayers.decrementAndGet()
                }
            }

            override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) {
                if (enabled.compareAndSet(true, false)) {
                    videoPlayers.decrementAndGet()
                }
            }
        })
        return player
    }

    fun <T> decode(priority: Int = 0,
                   checkCancelled: () -> Unit = {},
                   block: () -> T): T =
        gate.run(priority, checkCancelled) {
            // Reported after the slot is taken, so activeCount includes this call.
            WorkCoordinator.decoderEvent(videoPlayers.get(), gate.activeCount)
            block()
        }

    @JvmStatic
    fun runThumbnail(task: Runnable) {
        // The gate may block in lock.wait, so calling this on the main thread throws
        // IllegalStateException.
        check(Looper.myLooper() != Looper.getMainLooper())
        WorkCoordinator.thumbnailStarted()
        try {
            trimThumbnailCachesIfNeeded()
            decode(4) { task.run() }
        } finally {
            // Paired with thumbnailStarted even when decode throws or is interrupted.
            WorkCoordinator.thumbnailFinished()
        }
    }

    /**
     * Returns null when the calling thread holds no slot.
     */
    fun retainCurrent(): DecoderWorkGate.Lease? = gate.retainCurrent()
}
