/*
 * Runs auto-organize checks on a timer for as long as the calling coroutine lives. When a check
 * throws anything other than cancellation, the error is logged, every enabled rule gets a retry
 * status, and the loop waits and tries again.
 */
package app.iso.gk.ui

import android.util.Log
import app.iso.gk.utils.AutoOrganizeRunner
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.LibraryDebugLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * While the app is open, runs the auto-organize runner unless files are being
 * moved: the first wait is 4 seconds, every later one 8 seconds.
 */
internal suspend fun autoOrganizeForegroundLoop(
    activity: MainActivity,
    runner: AutoOrganizeRunner
) {
    val app = activity.applicationContext
    LibraryDebugLog.mark(
        app,
        "auto.foreground.start",
        "enabledRules=${AutoOrganizeStore.rules(app).count { it.enabled }}"
    )
    var fastCadence = true
    while (true) {
        try {
            // Only a move mode of exactly true skips the tick, so a null value counts as not
            // moving.
            if (activity.moveMediaViewModel.moveMode.value != true) runner.tick()
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that cancelling the coroutine ends this endless loop
            // instead of being logged as a failed check.
            throw cancellation
        } catch (error: Exception) {
            Log.e("AutoOrganize", "Foreground check failed; retrying", error)
            AutoOrganizeStore.rules(app)
                .filter { it.enabled }
                .forEach { rule ->
                    AutoOrganizeStore.status(
                        app,
                        rule.id,
                        "Check failed; retrying while the app is open."
                    )
                }
        }
        delay(if (fastCadence) 4_000L else 8_000L)
        // After the first wait the flag stays false, so the waits run 4 s, then 8 s, 8 s, and so
        // on.
        fastCadence = false
    }
}
