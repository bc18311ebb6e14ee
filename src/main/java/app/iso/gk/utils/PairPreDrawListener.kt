/*
 * Starts the pair or unpair success banner when its view first draws and times its dismissal. The
 * listener defers to the next animation frame. showPairBanner then starts a clock, runs the
 * countdown, logs a first-frame event and announces the message. dismissWhenDue keeps rechecking
 * the clock until it allows a timeout dismissal. Both steps stop once another view or receipt is
 * current.
 */
package app.iso.gk.utils

import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import app.iso.gk.sync.SyncDiagnostics
import app.iso.gk.sync.SyncPairBannerClock

internal class PairPreDrawListener(
    private val root: View,
    private val receipt: DuplicateScanCompletion.PairReceipt,
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        // Removing the listener first makes the banner start only once, even though pre-draw fires
        // before every draw.
        root.viewTreeObserver.removeOnPreDrawListener(this)
        root.postOnAnimation { showPairBanner(root, receipt) }
        return true
    }
}

private fun showPairBanner(root: View, receipt: DuplicateScanCompletion.PairReceipt) {
    if (DuplicateScanCompletion.pairView !== root ||
        DuplicateScanCompletion.pairReceipt !== receipt ||
        !root.isShown
    ) return
    // The clock starts at the first shown frame, so the countdown ignores the wait before drawing.
    val clock = SyncPairBannerClock(receipt.durationMillis).also {
        it.firstFrame(SystemClock.elapsedRealtime())
    }
    receipt.clock = clock
    CompletionBannerView.countdown(root) { clock.remaining(SystemClock.elapsedRealtime()) }
    SyncDiagnostics.event(
        if (receipt.title == "Device unpaired") {
            "unpair.success_banner_first_frame"
        } else {
            "pair.success_banner_first_frame"
        },
        mapOf(
            "receipt" to SyncDiagnostics.ref(receipt.id),
            "visibleMillis" to 0,
            "durationMillis" to receipt.durationMillis,
            "width" to root.width,
            "height" to root.height,
        ),
    )
    root.announceForAccessibility(receipt.message)
    DuplicateScanCompletion.visualHandler.postDelayed(
        { dismissWhenDue(root, receipt, clock) },
        clock.remaining(SystemClock.elapsedRealtime()),
    )
}

private fun dismissWhenDue(
    root: View,
    receipt: DuplicateScanCompletion.PairReceipt,
    clock: SyncPairBannerClock,
) {
    if (DuplicateScanCompletion.pairView !== root ||
        DuplicateScanCompletion.pairReceipt !== receipt
    ) return
    val now = SystemClock.elapsedRealtime()
    if (clock.mayDismiss(now)) {
        DuplicateScanCompletion.dismissPair("timeout")
    } else {
        val remaining = clock.remaining(now)
        // coerceAtLeast(1) stops a zero or negative remaining time from reposting with no delay
        // while mayDismiss still refuses.
        DuplicateScanCompletion.visualHandler.postDelayed(
            { dismissWhenDue(root, receipt, clock) },
            remaining.coerceAtLeast(1),
        )
    }
}
