/*
 * Shows short bottom banners over whichever activity is in the foreground, for scan results,
 * transfer and automation notices, a pairing receipt and live sync or Quick Share progress.
 * Summaries wait in a queue whose head is the one on screen; `show` decides what to draw, giving a
 * pairing receipt first claim, then live sync progress, then the queue head. `show` runs again on
 * resume, on sync state changes and after each dismissal. The counter `generation` is bumped
 * whenever the shown banner goes away, so that delayed page and timeout callbacks can detect that
 * they are stale.
 */
package app.iso.gk.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentActivity
import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.NearbyShare
import app.iso.gk.sync.QuickShareTransfers
import app.iso.gk.sync.QuickTapTransfer
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncDiagnostics
import app.iso.gk.sync.SyncPairBannerClock
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncPreferences
import app.iso.gk.sync.syncPairProgressLabel
import app.iso.gk.sync.syncProgressFolder
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedOperationProgressBar
import app.iso.gk.ui.edit.PhotoEditActivity
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.DialogStage
import app.obvoto.shared.controls.operationProgressFraction
import app.obvoto.shared.screens.SyncProgressLine
import app.obvoto.shared.screens.SyncProgressMark
import app.obvoto.shared.screens.showSyncFolderCount
import app.obvoto.shared.screens.syncIsChecking
import app.obvoto.shared.screens.syncProgressDetailsLine
import app.obvoto.shared.screens.syncProgressLineOrder
import com.google.android.material.color.MaterialColors
import java.io.File
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object DuplicateScanCompletion : Application.ActivityLifecycleCallbacks {
    /**
     * A pending pairing banner: `dismissed` runs once when it leaves, and `clock` is dropped on
     * pause so a later dismissal reports 0 visible milliseconds.
     */
    internal data class PairReceipt(
        val id: String,
        val message: String,
        val dismissed: () -> Unit,
        val durationMillis: Long = 15_000,
        val title: String = "Device paired",
        var clock: SyncPairBannerClock? = null
    )
    /**
     * One queued banner: `detail` overrides the formatted scan text, `scan` selects the
     * duplicate-results action, `pages` rotate through the detail line, and a positive `expiresAt`
     * is an absolute wall-clock deadline.
     */
    data class Summary(
        val id: Long,
        val folder: String,
        val scanned: Int,
        val groups: Int,
        val title: String = "Scan complete",
        val detail: String? = null,
        val mediaUri: Uri? = null,
        val scan: Boolean = true,
        val actionLabel: String? = null,
        val action: (() -> Unit)? = null,
        val pages: List<String> = emptyList(),
        val expiresAt: Long = 0,
        val onPage: ((Int) -> Unit)? = null,
        val extraActions: List<CompletionBannerView.Action> = emptyList(),
        val onClose: (() -> Unit)? = null,
        val deviceName: String? = null
    )

    /**
     * Main-thread handler for queue work and for the 15 second automation and sync-request
     * timeouts; pausing an activity does not clear it.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Synthetic ids are handed out as -1, -2, -3…, so each banner created here gets its own
     * negative id.
     */
    internal val completionIds = AtomicLong(-1)
    /**
     * Carries page rotation and auto-dismiss timers only, so `onActivityPaused` can cancel all of
     * them at once with `removeCallbacksAndMessages(null)`.
     */
    internal val visualHandler = Handler(Looper.getMainLooper())
    /**
     * The head is the summary currently shown, or the next one to show; `show` and
     * `dismissCurrent` remove from the front only.
     */
    private val pending = ArrayDeque<Summary>()
    private var popup: BottomBannerStack.Handle? = null
    // Bumped whenever the current popup goes away so delayed callbacks can tell they are stale.
    private var generation = 0L
    /**
     * Weak so that a finished activity can still be collected; it is cleared on pause, and most
     * entry points return early while it is empty.
     */
    private var foreground = WeakReference<Activity?>(null)
    private var pairViewReference = WeakReference<View?>(null)
    internal var pairView: View?
        get() = pairViewReference.get()
        set(value) {
            pairViewReference = WeakReference(value)
        }
    internal var pairReceipt: PairReceipt? = null
    private var syncViewReference = WeakReference<View?>(null)
    private var syncView: View?
        get() = syncViewReference.get()
        set(value) {
            syncViewReference = WeakReference(value)
        }
    /**
     * `syncHidden` is the user's hide for the current transfer, `syncManual` forces progress to
     * show even when preferences suppress it, and `syncKey` is "peer:folder" of the last state,
     * which detects when a new transfer starts.
     */
    private var syncWasActive = false
    private var syncHidden = false
    private var syncManual = false
    private var syncKey = ""
    /**
     * A `SupervisorJob` keeps one failed background launch from cancelling the others.
     */
    private val io = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )
    private var installed = false

    fun install(app: Application) {
        // A second call returns here, so the lifecycle callbacks and the sync observer are
        // registered only once.
        if (installed) return
        installed = true
        app.registerActivityLifecycleCallbacks(this)
        SyncActivity.state.observeForever(::incomingChanged)
    }

    fun saved(
        context: Context,
        uri: Uri?,
        title: String
    ) {
        // The application context goes to the background work, so it does not hold on to the
        // calling activity.
        val app = context.applicationContext
        // Only an overwrite notice is gated here; the dialog plugin is picked by whether the
        // caller is the photo editor or not, and a disabled COMPLETE stage skips the save work
        // entirely.
        if (title == "Original overwritten") {
            val plugin = if (context is PhotoEditActivity) {
                DialogPlugin.PHOTO_EDIT
            } else {
                DialogPlugin.VIDEO_EDIT
            }
            if (!TransferDialogPrefs.stage(context, plugin, DialogStage.COMPLETE)) return
        }
        io.launch { saveDuplicateScanCompletion(uri, app, title) }
    }

    fun automation(
        application: Application,
        requestId: Long,
        exactPath: String
    ) {
        // The hold is taken at once, before the banner exists; the 15 second timeout or one of the
        // actions below settles it later.
        DuplicateScanSession.holdAutomationChoice(requestId)
        handler.post {
            val id = completionIds.getAndDecrement()
            // Updated after a successful retarget, so the open action, close and timeout all act
            // on the newest request id.
            var currentRequest = requestId
            // Shared by both actions, `onClose` and the timeout, so exactly one of pick, retarget,
            // cancel or release runs.
            var consumed = false
            val actions = listOf(
                CompletionBannerView.Action(
                    R.drawable.ic_folder_top,
                    "Choose top folder to scan"
                ) {
                    if (consumed) return@Action
                    // With no foreground activity this returns before setting `consumed`, so the
                    // choice stays open for another tap or for the timeout.
                    val hostActivity = foreground.get() ?: return@Action
                    consumed = true
                    removeSummary(id)
                    hostActivity.startActivity(
                        Intent(
                            hostActivity,
                            DuplicateFolderPickerActivity::class.java
                        ).putExtra("automationScanId", currentRequest)
                    )
                },
                CompletionBannerView.Action(
                    R.drawable.ic_files_folder,
                    "Scan exact folder: $exactPath"
                ) {
                    if (consumed) return@Action
                    consumed = true
                    removeSummary(id)
                    val folder = Uri.fromFile(File(exactPath))
                    val updatedRequest = DuplicateScanSession.retargetAutomation(
                        application,
                        currentRequest,
                        folder
                    )
                    // A null result means the session refused to retarget; the user gets a
                    // separate notice, and `currentRequest` keeps its old value.
                    if (updatedRequest == null) {
                        success(
                            "This scan can no longer be changed. Open Duplicates to start another scan.",
                            "Automation"
                        )
                    } else {
                        currentRequest = updatedRequest
                    }
                }
            )
            val summary = Summary(
                id = id,
                folder = exactPath,
                scanned = 0,
                groups = 0,
                title = "Automation",
                detail = "Duplicate scan · $exactPath",
                scan = false,
                action = {
                    foreground.get()?.let { hostActivity ->
                        hostActivity.startActivity(
                            Intent(hostActivity, MainActivity::class.java)
                                .putExtra("openDuplicateScanId", currentRequest)
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                )
                        )
                    }
                },
                expiresAt = System.currentTimeMillis() + 15_000,
                extraActions = actions,
                onClose = {
                    if (!consumed) {
                        consumed = true
                        DuplicateScanSession.cancelAutomation(currentRequest)
                    }
                }
            )
            enqueue(summary)
            handler.postDelayed(
                {
                    // After the timeout the hold is released rather than cancelled, letting the
                    // scan go on with its original target.
                    if (!consumed) {
                        consumed = true
                        removeSummary(id)
                        DuplicateScanSession.releaseAutomationChoice(currentRequest)
                    }
                },
                15_000
            )
        }
    }

    fun hasPairingSuccess(): Boolean = pairReceipt != null

    /**
     * Both this check and `replaceCompletion` only see queued summaries; one that has already been
     * dismissed counts as absent.
     */
    internal fun containsCompletion(id: Long): Boolean = pending.any { it.id == id }

    internal fun replaceCompletion(summary: Summary) {
        // Throws `IllegalStateException` off the main thread, because the queue and popup are
        // touched only there.
        check(Looper.myLooper() == Looper.getMainLooper())
        val snapshot = pending.toList()
        // An unknown id goes through `enqueue`, so preference filtering, duplicate checks and the
        // size cap still apply.
        if (snapshot.none { it.id == summary.id }) {
            enqueue(summary)
            return
        }
        // Replacing the head tears down its banner and bumps `generation`, so the old page and
        // timeout callbacks become no-ops; a replacement further back waits its turn.
        if (pending.peekFirst()?.id == summary.id) {
            generation++
            popup?.dismiss()
            popup = null
        }
        pending.clear()
        // The queue is rebuilt from the snapshot in its original order, with only the matching
        // entry swapped.
        snapshot.forEach { pending.addLast(if (it.id == summary.id) summary else it) }
        show()
    }

    fun pairingSuccess(
        message: String,
        receiptId: String,
        durationMillis: Long = 15_000,
        title: String = "Device paired",
        onDismissed: () -> Unit
    ): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        // When the foreground activity reports sync notices hidden, the callback fires at once and
        // true is returned, as if the banner had been shown.
        if (foreground.get()?.let(SyncPreferences::hidden) == true) {
            onDismissed()
            return true
        }
        // Only one receipt is held at a time; false tells the caller that this one was not
        // accepted.
        if (pairReceipt != null) return false
        pairReceipt = PairReceipt(
            receiptId,
            message,
            onDismissed,
            durationMillis,
            title
        )
        SyncDiagnostics.event(
            if (title == "Device unpaired") {
                "unpair.success_banner_enqueued"
            } else {
                "pair.success_banner_enqueued"
            },
            mapOf("receipt" to SyncDiagnostics.ref(receiptId))
        )
        show()
        return true
    }

    private fun showPair(activity: Activity, receipt: PairReceipt) {
        // A pair view already on screen is left alone, which makes repeated `show` calls harmless.
        if (pairView != null) return
        val decor = activity.window.decorView as? FrameLayout ?: return
        // An unattached decor has no width yet, so layout is retried after the next frame via a
        // posted `show`.
        if (!decor.isAttachedToWindow) {
            decor.post(::show)
            return
        }
        // The summary popup is torn down but its entry stays at the head of `pending`, so it
        // returns once the pair banner is dismissed.
        generation++
        popup?.dismiss()
        popup = null
        val density = activity.resources.displayMetrics.density
        // A throwaway summary, built only to reuse `createView`; its primary action is a no-op and
        // closing it dismisses the receipt.
        val summary = Summary(
            id = completionIds.getAndDecrement(),
            folder = receipt.message,
            scanned = 0,
            groups = 0,
            title = receipt.title,
            detail = receipt.message,
            scan = false
        )
        val view = createView(activity, summary, {}) {
            dismissPair("user")
        }
        view.elevation = 24f * density
        view.translationZ = 24f * density
        view.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // Width is min(decor width − 24dp, 600dp), but at least 1px: at density 2 on a 1080px
        // decor this gives min(1032, 1200) = 1032px, placed 96dp above the bottom edge.
        val layout = FrameLayout.LayoutParams(
            minOf(
                (decor.width - 24f * density).toInt(),
                (600 * density).toInt()
            ).coerceAtLeast(1),
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ).apply { bottomMargin = (96 * density).toInt() }
        pairView = view
        // Added straight to the decor, not through `BottomBannerStack`, so it is removed by hand
        // in `dismissPair` and `onActivityPaused`.
        decor.addView(view, layout)
        SyncDiagnostics.event(
            if (receipt.title == "Device unpaired") {
                "unpair.success_banner_attached"
            } else {
                "pair.success_banner_attached"
            },
            mapOf(
                "receipt" to SyncDiagnostics.ref(receipt.id),
                "host" to "main_window"
            )
        )
        view.viewTreeObserver.addOnPreDrawListener(PairPreDrawListener(view, receipt))
    }

    internal fun dismissPair(reason: String) {
        val receipt = pairReceipt ?: return
        // With no clock, for example after a pause cleared it, the diagnostics report 0 visible
        // milliseconds.
        val visible = receipt.clock
            ?.visibleMillis(SystemClock.elapsedRealtime()) ?: 0L
        pairView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
        }
        pairView = null
        // Cleared before `dismissed` runs, so that callback may register a new receipt through
        // `pairingSuccess`.
        pairReceipt = null
        SyncDiagnostics.event(
            if (receipt.title == "Device unpaired") {
                "unpair.success_banner_dismissed"
            } else {
                "pair.success_banner_dismissed"
            },
            mapOf(
                "receipt" to SyncDiagnostics.ref(receipt.id),
                "reason" to reason,
                "visibleMillis" to visible
            )
        )
        receipt.dismissed()
        // Posted rather than called, so the next banner is built after the current callback
        // returns.
        handler.post(::show)
    }

    fun success(message: String) = success(message, "Complete")

    fun reminderIfOpen(title: String, detail: String) {
        // The foreground check runs on the main thread when the post executes, and only then is
        // the notice queued; `success` then posts once more.
        handler.post {
            foreground.get()?.let { success(detail, title) }
        }
    }

    /**
     * Positional fields are id, folder = message, scanned 0, groups 0, title, detail = message.
     */
    fun success(message: String, title: String, deviceName: String? = null) {
        handler.post {
            enqueue(
                Summary(
                    completionIds.getAndDecrement(),
                    message, 0, 0, title, message, scan = false, deviceName = deviceName
                )
            )
        }
    }

    fun successAction(message: String, title: String, label: String, action: () -> Unit) {
        handler.post {
            enqueue(
                Summary(
                    completionIds.getAndDecrement(), message, 0, 0, title, message,
                    actionLabel = label, action = action, scan = false
                )
            )
        }
    }

    fun transferComplete(
        title: String,
        detail: String,
        folders: List<String>,
        actionLabel: String? = null,
        action: (() -> Unit)? = null,
        deviceName: String? = null,
        onPage: ((Int) -> Unit)? = null
    ) {
        // Duplicate folders collapse first: detail "Done" with ["A","B","A"] gives "Done\n1 / 2 ·
        // A" and "Done\n2 / 2 · B", and an empty list gives just ["Done"], so `pages.first()`
        // always has an element.
        val unique = folders.distinct()
        val pages = when {
            unique.isEmpty() -> listOf(detail)
            else -> unique.mapIndexed { index, folder ->
                "$detail\n${index + 1} / ${unique.size} · $folder"
            }
        }
        handler.post {
            enqueue(
                Summary(
                    completionIds.getAndDecrement(), detail, 0, 0, title,
                    pages.first(), scan = false, actionLabel = actionLabel, action = action,
                    pages = pages, onPage = onPage, deviceName = deviceName
                )
            )
        }
    }

    fun syncRequested(message: String) {
        handler.post {
            val summary = Summary(
                id = completionIds.getAndDecrement(),
                folder = message,
                scanned = 0,
                groups = 0,
                title = "Sync requested",
                detail = message,
                scan = false,
                expiresAt = System.currentTimeMillis() + 15_000
            )
            enqueue(summary)
            // Removal is by id, so nothing happens if the notice was already dismissed or dropped.
            handler.postDelayed({ removeSummary(summary.id) }, 15_000)
        }
    }

    private fun removeSummary(id: Long) {
        // The head is the banner on screen, so it goes through `dismissCurrent`, which also tears
        // down the view and shows the next one; other entries are dropped quietly.
        if (pending.peekFirst()?.id == id) dismissCurrent()
        else pending.removeAll { it.id == id }
    }

    private fun clearSyncRequests() {
        // `filter` copies the matching ids first, so removing them does not mutate the queue while
        // it is being iterated.
        pending.filter { it.title == "Sync requested" }.map(Summary::id).forEach(::removeSummary)
    }

    fun syncProgressHidden(): Boolean = syncHidden

    /**
     * `isShown` is true only while the view and all its ancestors are visible and attached to a
     * window.
     */
    fun syncProgressVisible(): Boolean = syncView?.isShown == true

    fun revealSyncProgress() {
        syncHidden = false
        // Setting `syncManual` makes `show` draw progress even when progress notices are disabled
        // in preferences.
        syncManual = true
        show()
        ActiveOperationDock.refresh()
    }

    private fun hideSyncProgress() {
        // The hide lasts only until `incomingChanged` sees the transfer end or a different peer or
        // folder start.
        syncHidden = true
        syncManual = false
        removeSyncView()
        ActiveOperationDock.refresh()
    }

    private fun removeSyncView() {
        syncView?.let(BottomBannerStack::remove)
        syncView = null
    }

    private fun isPairingNotice(title: String) = title in setOf(
        "Device paired",
        "Device unpaired",
        "Folder pairing accepted",
        "Folder pair removed",
        "Sync requested"
    )

    private fun noticeAllowed(
        c: Context,
        summary: Summary
    ): Boolean {
        // Order matters: failure, error and attention titles, matched case-insensitively, pass
        // before any preference is checked.
        if (
            listOf("failed", "error", "attention").any {
                summary.title.contains(it, true)
            }
        ) return true
        // When the title maps to a dialog receipt, that stage's setting alone decides, and none of
        // the checks below apply.
        DialogPlugin.receipt(summary.title)?.let { (dialog, stage) ->
            return TransferDialogPrefs.stage(c, dialog, stage)
        }
        // "delet" matches titles such as "Deleted", "Deleting" or "Deletion" in any case.
        if (
            summary.title.contains("delet", true) &&
            !TransferDialogPrefs.deletionEnabled(c)
        ) return false
        if (
            summary.title.contains("Quick Share", true) &&
            !TransferDialogPrefs.pluginEnabled(c, "quickshare")
        ) return false
        if (summary.scan && !TransferDialogPrefs.duplicateEnabled(c)) return false
        if (
            summary.title == "Automation" &&
            !TransferDialogPrefs.pluginEnabled(c, "automation")
        ) return false
        if (
            summary.title.contains("Auto-organize", true) &&
            !TransferDialogPrefs.pluginEnabled(c, "organizer")
        ) return false
        return true
    }

    fun refreshNoticeVisibility() {
        handler.post {
            val c = foreground.get() ?: return@post
            // Progress is removed when its stage is off, unless the user revealed it by hand.
            if (
                !syncManual &&
                !TransferDialogPrefs.stage(
                    c,
                    if (SyncActivity.current.quickShare) {
                        DialogPlugin.SHARE
                    } else {
                        DialogPlugin.SYNC
                    },
                    DialogStage.PROGRESS
                )
            ) removeSyncView()
            // A disallowed head gets only its banner torn down here; the `removeAll` below drops
            // it from the queue along with any other disallowed entries.
            pending.peekFirst()
                ?.takeIf { !noticeAllowed(c, it) }
                ?.let {
                    generation++; popup?.dismiss(); popup = null
                }
            pending.removeAll { !noticeAllowed(c, it) }
            show()
        }
    }

    fun enqueue(summary: Summary) {
        val current = foreground.get()
        // With no foreground activity the preference filter is skipped here; `show` applies it
        // again before drawing.
        if (current != null && !noticeAllowed(current, summary)) return
        if (pending.any { it.id == summary.id }) return
        // At 20 entries the head, the one on screen, is dismissed to make room, so the queue does
        // not grow past 20.
        if (pending.size >= 20) dismissCurrent()
        pending.addLast(summary)
        show()
    }

    /**
     * Without a detail, folder "/DCIM" with 1234 scanned and 5 groups gives "/DCIM\n1,234 files
     * scanned · 5 match groups", with digit grouping following the default locale.
     */
    internal fun message(summary: Summary): String = summary.detail
        ?: "${summary.folder}\n${NumberFormat.getIntegerInstance().format(summary.scanned)} files scanned · ${
            NumberFormat.getIntegerInstance().format(
                summary.groups
            )
        } match groups"

    private fun dismissCurrent() {
        // Bumping `generation` first makes this banner's pending page and timeout callbacks stale
        // before anything else runs.
        generation++
        popup?.dismiss()
        popup = null
        // Safe on an empty queue, for example when called after a pause already cleared the
        // screen.
        if (pending.isNotEmpty()) pending.removeFirst()
        handler.post(::show)
    }

    fun refreshSyncNotificationVisibility() {
        handler.post {
            val c = foreground.get() ?: return@post
            // Nothing is removed unless sync notices are hidden, but `show` still runs to redraw
            // the current state.
            if (SyncPreferences.hidden(c)) {
                removeSyncView()
                if (pairReceipt != null) dismissPair("hidden")
                // A pairing notice at the head goes through `dismissCurrent` so its view comes
                // down too; the rest are dropped from the queue directly.
                pending.peekFirst()?.takeIf { isPairingNotice(it.title) }
                    ?.let {
                        dismissCurrent()
                    }
                pending.removeAll { isPairingNotice(it.title) }
            }
            show()
        }
    }

    private fun incomingChanged(state: SyncActivity.State) {
        // Once a transfer is running or complete, the queued "Sync requested" notices are
        // redundant.
        if (state.active || state.complete) clearSyncRequests()
        val key = "${state.peerId}:${state.folderId}"
        // A start is when sync becomes active, or when it stays active with a new key: going from
        // "p1:f1" to "p1:f2" counts as a start.
        val nextStart = state.active && (!syncWasActive || syncKey != key)
        // Both an end and a new start reset the user's hide and rebuild the progress view, so a
        // hide covers only one transfer.
        if (!state.active) {
            syncHidden = false
            syncManual = false
            removeSyncView()
        } else if (nextStart) {
            syncHidden = false
            syncManual = false
            removeSyncView()
        }
        syncWasActive = state.active
        syncKey = key
        show()
    }

    private fun showIncoming(activity: Activity) {
        // Manual reveal overrides a disabled PROGRESS stage for SHARE or SYNC.
        if (!TransferDialogPrefs.stage(
                activity,
                if (SyncActivity.current.quickShare) DialogPlugin.SHARE else DialogPlugin.SYNC,
                DialogStage.PROGRESS
            ) && !syncManual
        ) {
            removeSyncView()
            return
        }
        val state = SyncActivity.current
        if (!state.active || syncHidden) return
        val decor = activity.window.decorView as? FrameLayout
            ?: return
        if (!decor.isAttachedToWindow) {
            decor.post(::show)
            return
        }
        val density = activity.resources.displayMetrics.density
        // The view is built once per transfer and then updated in place on every `show` call.
        if (syncView == null) {
            val view = CompletionBannerView.create(
                activity,
                if (state.quickShare) {
                    if (state.incoming) {
                        "Receiving Quick Share"
                    } else {
                        "Sending Quick Share"
                    }
                } else {
                    "Sync"
                },
                "",
                "Stop",
                { io.launch { stopDeviceSync() } },
                ::hideSyncProgress,
                0,
                true,
                deviceName = "Paired device",
                compactSyncActions = !state.quickShare,
                compactSyncThumbnail = !state.quickShare
            )
            // The file thumbnail opens the transfer's file history.
            view.findViewWithTag<View>("banner.thumbnail")?.setOnClickListener {
                    (activity as? FragmentActivity)
                        ?.let { HistoryRecycleUndo.showSync(it, SyncActivity.current) }
            }
            fun openTransferredFile() {
                // Reads the state at tap time, not at creation time, so it opens whatever file is
                // current.
                val current = SyncActivity.current
                val trace = current.fileTrace
                if (trace == null) {
                    activity.showMessage(
                        "This file is still being prepared. Tap it after verification to open it."
                    )
                    return
                }
                io.launch { openIncomingTrace(trace, activity) }
            }
            // Tapping the body hides the progress first, so it does not reappear over the screen
            // it opens.
            view.setOnClickListener {
                hideSyncProgress()
                if (SyncActivity.current.quickShare) {
                    ToolNavigation.open(activity, R.id.quickShareNav)
                } else {
                    activity.startActivity(
                        Intent(activity, MainActivity::class.java)
                            .putExtra("showDeviceSync", true)
                            .putExtra("sync.peer", SyncActivity.current.peerId)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            )
                    )
                }
            }
            view.findViewWithTag<View>("banner.folder")
                .setOnClickListener { openTransferredFile() }
            view.findViewWithTag<View>("banner.detail")
                .setOnClickListener { openTransferredFile() }
            syncView = view
            BottomBannerStack.attach(activity, view, 20)
        }
        // Re-read after creation, so both a new and an existing view get the same refresh below.
        val view = syncView ?: return
        CompletionBannerView.syncOperation(view, state)
        val trace = state.fileTrace
        // For a "RECYCLE…" operation whose source still exists locally, the preview comes from
        // `sourcePath`; otherwise it comes from the trace's local preview.
        val recycle = trace?.operation?.startsWith("RECYCLE") == true
        // Recycled files are shown from their local source while it still exists.
        OperationThumbnail.bind(
            view,
            if (trace != null && recycle && trace.sourceLocal) trace.sourcePath
            else trace?.localPreview()
        )
        view.findViewWithTag<ImageView>("banner.feature.icon")
            ?.setImageResource(
                if (state.quickShare) R.drawable.ic_share
                else R.drawable.ic_device_sync
            )
        val fraction =
            operationProgressFraction(
                state.completed,
                state.total,
                state.bytes,
                state.totalBytes
            )
        // Truncated, not rounded: a fraction of 0.456 gives 45; a null fraction hides the percent
        // and passes null to the bar.
        val percent = fraction?.let { (it * 100).toInt() }
        // Names are tried from Nearby Share, then Quick Tap, then the stored peer config; any
        // exception in the last lookup falls back to "Paired device".
        val name = NearbyShare.remoteName(state.peerId)
            ?: QuickTapTransfer.remoteName(state.peerId)
            ?: runCatching {
                val config = DeviceSync.config(activity)
                SyncPeers.view(config, state.peerId)
                    .getJSONObject("peer")
                    .optString("name", "Paired device")
            }.getOrDefault("Paired device")
        view.findViewWithTag<TextView>("banner.device")
            ?.apply {
                text = name
                visibility = View.VISIBLE
            }
        view.findViewWithTag<TextView>("banner.folder.count")?.apply {
            val count = syncPairProgressLabel(
                state.pairName,
                state.folderBatch
            )
            text = count.orEmpty()
            val configuration = resources.configuration
            // The count appears only when the screen size allows it and a label exists.
            visibility = if (showSyncFolderCount(
                    configuration.screenWidthDp.toFloat(),
                    configuration.screenHeightDp.toFloat()
                ) && count != null
            ) View.VISIBLE else View.GONE
        }
        view.findViewWithTag<TextView>("banner.folder")
            ?.apply {
                // For Quick Share the shown folder is the parent of the trace destination, or else
                // destinationPath joined with filePath: "/Download" with "a/b.jpg" gives
                // "/Download/a".
                text = if (state.quickShare) {
                    QuickShareTransfers.displayPath(
                        trace?.destinationPath?.let { File(it).parent }
                            ?: if (state.filePath.isNotBlank()) {
                                File(
                                    state.destinationPath,
                                    state.filePath
                                ).parent
                            } else {
                                state.destinationPath
                            }
                            .orEmpty()
                    )
                } else {
                    syncProgressFolder(
                        state.detail,
                        state.folderBatch,
                        state.pairName,
                        trace?.destinationPath ?: state.filePath
                    )
                }
            }
        // Quick Share never shows the "Checking folders" state.
        val checking = !state.quickShare && syncIsChecking(
            trace?.status?.startsWith("Checking") == true,
            state.folderBatch?.discovering == true,
            state.detail
        )
        view.findViewWithTag<TextView>("banner.title")?.apply {
            text = if (checking) {
                "Checking folders"
            } else {
                syncProgressDetailsLine(
                    state.completed,
                    state.total,
                    trace?.size?.let { Formatter.formatShortFileSize(activity, it) },
                    trace?.progressDetails?.dimensions
                )
            }
            // The title view is moved to the COUNT line's index in the current order, so the line
            // layout follows the checking state.
            if (!state.quickShare) {
                val parent = parent as LinearLayout
                val order = syncProgressLineOrder(checking)
                val target = order.indexOf(SyncProgressLine.COUNT)
                if (parent.indexOfChild(this) != target) {
                    parent.removeView(this)
                    parent.addView(this, target)
                }
            }
        }
        view.findViewWithTag<TextView>("banner.detail")
            ?.apply {
                // The last path segment of `filePath`, so "DCIM/Camera/IMG_1.jpg" shows
                // "IMG_1.jpg"; if that is blank, the trace source name is used, then the Quick
                // Share detail, then "".
                val detail = state.filePath.substringAfterLast('/')
                    .ifBlank {
                        trace?.sourcePath?.substringAfterLast('/')
                            ?: if (state.quickShare) {
                                state.detail
                            } else {
                                ""
                            }
                    }
                text = detail
                val details = trace?.progressDetails
                val mark = details?.mark
                // PINNED gets the pin icon and any other mark gets the favorites icon; `mutate`
                // keeps the size and tint from touching the shared drawable.
                setCompoundDrawablesRelative(
                    mark?.let {
                        AppCompatResources.getDrawable(
                            context,
                            if (it == SyncProgressMark.PINNED) {
                                R.drawable.ic_pin
                            } else {
                                R.drawable.ic_favorites
                            }
                        )?.mutate()?.also { drawable ->
                            val size = textSize.toInt()
                            drawable.setBounds(0, 0, size, size)
                            drawable.setTint(
                                MaterialColors.getColor(
                                    this,
                                    R.attr.colorPrimary
                                )
                            )
                        }
                    },
                    null,
                    null,
                    null
                )
                compoundDrawablePadding =
                    (4 * resources.displayMetrics.density).toInt()
                // Screen readers hear the mark, for example "<mark description>, IMG_1.jpg"; with
                // no mark the description is null.
                contentDescription = mark?.let { "${it.description}, $detail" }
            }
        view.findViewWithTag<TextView>("banner.percent")
            ?.apply {
                text = percent?.let { "$it%" }.orEmpty()
                visibility = if (percent != null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        view.findViewWithTag<SharedOperationProgressBar>("banner.progress")
            ?.update(percent?.div(100f))
    }

    private fun show() {
        val activity = foreground.get() ?: return
        if (
            activity.isFinishing ||
            activity.isDestroyed ||
            activity is AppUnlockActivity
        ) return
        // Activities whose theme lacks `colorPrimary` get no banners, since the banners tint with
        // that attribute.
        if (
            !activity.theme.resolveAttribute(
                R.attr.colorPrimary,
                TypedValue(),
                true
            )
        ) return
        if (SyncPreferences.hidden(activity) && !syncManual) {
            if (
                !TransferDialogPrefs.stage(
                    activity,
                    if (SyncActivity.current.quickShare) {
                        DialogPlugin.SHARE
                    } else {
                        DialogPlugin.SYNC
                    },
                    DialogStage.PROGRESS
                )
            ) removeSyncView()
            if (pairReceipt != null) dismissPair("hidden")
            pending.removeAll { isPairingNotice(it.title) }
        }
        pairReceipt?.let {
            removeSyncView()
            showPair(activity, it)
            return
        }
        // A permitted start-stage notice in the queue keeps progress from covering it, so the
        // start banner shows first.
        val startedActive = pending.any {
            DialogPlugin.receipt(it.title)?.second == DialogStage.START &&
                noticeAllowed(activity, it)
        }
        if (
            !startedActive &&
            (TransferDialogPrefs.stage(
                activity,
                if (SyncActivity.current.quickShare) {
                    DialogPlugin.SHARE
                } else {
                    DialogPlugin.SYNC
                },
                DialogStage.PROGRESS
            ) || syncManual) &&
            SyncActivity.current.active &&
            !syncHidden
        ) {
            // Progress takes over the screen: the popup's view comes down while its entry stays
            // queued, but start and request notices are dropped as superseded.
            if (popup != null) {
                generation++
                popup?.dismiss()
                popup = null
            }
            pending.removeAll {
                it.title in setOf(
                    "Sync started",
                    "Sync requested",
                    "Quick Share started"
                )
            }
            showIncoming(activity)
            return
        }
        // A banner is already on screen; the next one waits for `dismissCurrent`.
        if (popup != null) return
        // Expired entries are discarded only when they reach the head, so one further back waits
        // its turn before being dropped.
        while (
            pending.peekFirst()?.let {
                it.expiresAt > 0 && it.expiresAt <= System.currentTimeMillis()
            } == true
        ) {
            pending.removeFirst()
        }
        while (
            pending.peekFirst()?.takeIf { !noticeAllowed(activity, it) } != null
        ) {
            pending.removeFirst()
        }
        val summary = pending.peekFirst()
        // With nothing queued, progress for any active transfer is drawn instead.
        if (summary == null) {
            showIncoming(activity)
            return
        }
        removeSyncView()
        val decor = activity.window.decorView
        if (!decor.isAttachedToWindow) {
            decor.post(::show)
            return
        }
        var pageIndex = 0
        // The primary action dismisses first, then tries the current page's handler, then
        // `action`, then duplicate results for a scan, then opening `mediaUri`, whose failure is
        // swallowed by `runCatching`.
        val view = createView(activity, summary, {
            dismissCurrent()
            summary.onPage?.invoke(pageIndex)
                ?: summary.action?.invoke()
                ?: if (summary.scan) {
                    activity.startActivity(
                        Intent(activity, MainActivity::class.java)
                            .putExtra("openDuplicateResults", true)
                            .putExtra("duplicateScanId", summary.id)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            )
                    )
                } else summary.mediaUri?.let { uri ->
                    runCatching {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(
                                    uri,
                                    activity.contentResolver.getType(uri) ?: "*/*"
                                )
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )
                    }
                }
        }, {
            summary.onClose?.invoke()
            dismissCurrent()
        })
        // Tapping the body of a non-scan banner does the same as the page or action handler.
        if (
            !summary.scan &&
            (summary.action != null || summary.onPage != null)
        ) {
            view.setOnClickListener {
                dismissCurrent()
                summary.onPage?.invoke(pageIndex)
                    ?: summary.action?.invoke()
            }
        }
        val host = BottomBannerStack.attach(activity, view, 10)
        popup = host
        // `generation` is bumped after attaching and captured in `game`, so the timers below act
        // only while this banner is the current one.
        generation++
        val game = generation
        fun advance() {
            if (generation != game || popup !== host) return
            // Rotation is only scheduled with two or more pages, so the modulo never divides by
            // zero: 3 pages cycle 0→1→2→0 every 3.5s.
            pageIndex = (pageIndex + 1) % summary.pages.size
            view.findViewWithTag<TextView>("banner.detail")?.text =
                summary.pages[pageIndex]
            visualHandler.postDelayed(::advance, 3_500)
        }
        if (summary.pages.size > 1) visualHandler.postDelayed(
            ::advance,
            3_500
        )
        // An expiring summary keeps its remaining time, at least 1ms; otherwise the duration is
        // max(15s, pages × 3.5s), so 6 pages stay 21s and 3 pages stay 15s.
        val duration = if (summary.expiresAt > 0) {
            (summary.expiresAt - System.currentTimeMillis()).coerceAtLeast(1)
        } else {
            maxOf(15_000L, summary.pages.size * 3_500L)
        }
        // Uptime, not wall-clock, drives the countdown, so clock changes do not affect the
        // displayed remaining time.
        val deadline = SystemClock.uptimeMillis() + duration
        CompletionBannerView.countdown(
            view,
            { deadline - SystemClock.uptimeMillis() }
        )
        visualHandler.postDelayed({
            if (generation == game) dismissCurrent()
        }, duration)
    }

    internal fun createView(
        context: Context,
        summary: Summary,
        onViewResults: () -> Unit,
        onDismiss: () -> Unit
    ): View {
        // The button label is the explicit label, "View\nresults" for a scan, "Open" when there is
        // a media URI, and otherwise none.
        val base = CompletionBannerView.create(
            context,
            summary.title,
            message(summary),
            summary.actionLabel ?: if (summary.scan) {
                "View\nresults"
            } else if (summary.mediaUri != null) {
                "Open"
            } else {
                null
            },
            onViewResults,
            onDismiss,
            actions = summary.extraActions,
            deviceName = summary.deviceName
        )
        // Title and detail become tap targets only when there is something specific to run.
        if (summary.action != null || summary.onPage != null) {
            base.findViewWithTag<View>("banner.title")
                ?.setOnClickListener {
                    onViewResults()
                }
            base.findViewWithTag<View>("banner.detail")
                ?.setOnClickListener {
                    onViewResults()
                }
        }
        return base
    }

    override fun onActivityResumed(activity: Activity) {
        foreground = WeakReference(activity)
        // Posted to the decor, so `show` runs after this resume finishes.
        activity.window.decorView.post(::show)
    }

    override fun onActivityPaused(activity: Activity) {
        // Pauses of activities that are not in front are ignored, which also makes the destroyed
        // callback harmless for them.
        if (foreground.get() !== activity) return
        // Cancels page rotation and auto-dismiss; the queue and the receipt stay, so they come
        // back on the next resume, while 15 second timeouts on `handler` still fire.
        visualHandler.removeCallbacksAndMessages(null)
        generation++
        popup?.dismiss()
        popup = null
        removeSyncView()
        if (pairView != null) {
            (pairView?.parent as? ViewGroup)
                ?.removeView(pairView)
            pairView = null
        }
        // Visible time restarts on the next showing, since the clock is set again only after the
        // view is re-attached.
        pairReceipt?.clock = null
        foreground.clear()
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Destroying the foreground activity runs the same teardown as pausing it.
        onActivityPaused(activity)
    }
}
