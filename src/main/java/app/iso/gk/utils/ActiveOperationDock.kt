/*
 * Keeps one progress strip and at most one bottom banner panel in step with whichever activity is
 * in the foreground, covering backup or restore, file transfers, editor work, device sync,
 * auto-organize, duplicate scans and a cleanup item. Activity lifecycle callbacks hold the resumed
 * activity weakly, and change observers, preference listeners and public calls all funnel into
 * refresh, which posts a single tick on the main thread. Each tick runs render, which picks or
 * keeps the operation named by panelKey, builds or updates its banner, then rebuilds the strip
 * through showCounts. While an activity is held and hasWork is true, the tick reposts itself every
 * 750 ms. panelKey, previouslyActive and the cached peer name are shared state that render,
 * showPanel, the strip's open handler and the banners' callbacks all change.
 */
package app.iso.gk.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.painterResource
import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncBatches
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncTransferDirection
import app.iso.gk.sync.syncProgressFolder
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.ui.BackupRestoreModel
import app.iso.gk.ui.EmptyFoldersActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedOperationProgressBar
import app.obvoto.shared.controls.CountOperation
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.DialogStage
import app.obvoto.shared.controls.ProgressStripItem
import app.obvoto.shared.controls.ProgressStripPager
import app.obvoto.shared.controls.ProgressStripVisibility
import app.obvoto.shared.controls.SyncStripLabels
import app.obvoto.shared.controls.operationProgressFraction
import app.obvoto.shared.screens.syncIsChecking
import java.lang.ref.WeakReference

// One progress strip shared by every foreground operation.
object ActiveOperationDock : Application.ActivityLifecycleCallbacks {
    /**
     * Main-looper handler, so every tick, and every view it touches, runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards install, so callbacks and observers are registered once for the process.
     */
    private var installed = false
    /**
     * Weak, so the dock never keeps a paused or destroyed activity alive; pause and destroy of
     * that same instance clear it.
     */
    private var foreground = WeakReference<Activity?>(null)
    /**
     * Banner currently attached through BottomBannerStack, or null when no panel is shown; weak
     * for the same reason as foreground.
     */
    private var panel: WeakReference<View>? = null
    @Volatile
    private var cleanup: ProgressStripItem? = null
    /**
     * Per-item visibility for the pager; showCounts calls retain so entries whose ids no longer
     * run are dropped.
     */
    private val stripVisibility = ProgressStripVisibility()
    /**
     * Compose state behind ProgressRow; assigning a new list recomposes the pager.
     */
    private val countsState = mutableStateOf<List<ProgressStripItem>>(emptyList())

    /** Sets the cleanup item shown in the progress strip. */
    fun cleanupProgress(item: ProgressStripItem?) {
        cleanup = item
        // Only schedules a tick, so the item shows up at the next main-thread render, not
        // synchronously.
        refresh()
    }

    /** Progress strip pager for the current operations. */
    @Composable
    fun ProgressRow() {
        // The icon `when` is an exhaustive expression over CountOperation, so a new constant will
        // not compile until it gets a drawable here.
        ProgressStripPager(
            items = countsState.value,
            visibility = stripVisibility,
            icon = { operation ->
                painterResource(when (operation) {
                    CountOperation.PHOTO_EDIT -> R.drawable.ic_edit_photo
                    CountOperation.VIDEO_EDIT -> R.drawable.ic_edit_video
                    CountOperation.MOVE -> R.drawable.ic_move
                    CountOperation.COPY -> R.drawable.ic_copy_media
                    CountOperation.DELETE -> R.drawable.ic_delete
                    CountOperation.SYNC -> R.drawable.ic_device_sync
                    CountOperation.SHARE -> R.drawable.ic_share
                    CountOperation.ORGANIZE -> R.drawable.ic_auto_organize
                    CountOperation.SCAN -> R.drawable.ic_duplicates
                    CountOperation.CLEANUP -> R.drawable.ic_empty_folders
                    CountOperation.BACKUP -> R.drawable.ic_arrow_up
                    CountOperation.RESTORE -> R.drawable.ic_arrow_down
                })
            },
            onOpen = { id ->
                when (id) {
                    "backup" -> BackupProgressBanner.reveal()
                    "sync" -> {
                        // Sync shows its own progress surface, so the dock's key and banner are
                        // dropped to stop render from reattaching a panel for it.
                        panelKey = null
                        clearPanel()
                        // Sync reveals its progress through this call; the dock keeps no panel of
                        // its own for it.
                        DuplicateScanCompletion.revealSyncProgress()
                    }
                    "cleanup" -> foreground.get()?.let {
                        // Reorders an existing EmptyFoldersActivity to the front instead of
                        // stacking a new one; with no foreground activity the tap does nothing.
                        it.startActivity(
                            Intent(it, EmptyFoldersActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        )
                    }
                    else -> showPanel(id)
                }
            }
        )
    }

    /**
     * Empties the strip; clear calls it when the foreground activity leaves or cannot host the
     * dock.
     */
    private fun clearCounts() {
        countsState.value = emptyList()
    }

    /**
     * Builds strip items in a fixed order (cleanup, backup, transfers, edits, sync, organizer,
     * scan), then separately gathers every running id for visibility bookkeeping before publishing
     * the list.
     */
    private fun showCounts(active: List<TransferProgress.State>) {
        val counts = buildList {
            cleanup?.let(::add)
            if (BackupProgressBanner.active) BackupRestoreModel.current?.let { state ->
                val operation =
                    if (state.activeOperationName.contains("restore", true)) {
                        // Chosen by a case-insensitive match on the operation name, so "Restore
                        // photos" gives RESTORE and any name without "restore" gives BACKUP.
                        CountOperation.RESTORE
                    } else {
                        CountOperation.BACKUP
                    }
                // Indeterminate or missing progress leaves percent null; otherwise the value is
                // divided by 10, so 450 becomes 45.
                val progress = state.operationProgress.value
                add(
                    ProgressStripItem(
                        id = "backup",
                        operation = operation,
                        done = 0,
                        total = 0,
                        percent = progress?.takeUnless { it.indeterminate }?.value?.let { it / 10 },
                        detail = progress?.stage
                    )
                )
            }
            // One item per foreground transfer, with ids prefixed "transfer:" so they cannot
            // collide with the fixed ids used here.
            active.forEach { transfer ->
                val operation =
                    if (transfer.operation == TransferProgress.Operation.DELETE) {
                        // Non-delete transfers pass the negated copy flag to
                        // CountOperation.transfer to pick their operation.
                        CountOperation.DELETE
                    } else {
                        CountOperation.transfer(!transfer.copy)
                    }
                add(ProgressStripItem(
                    id = "transfer:" + transfer.id,
                    operation = operation,
                    done = if (operation == CountOperation.MOVE) transfer.successful
                        else transfer.files,
                    total = transfer.totalFiles,
                    detail = when {
                        // A "Queued" phase shows the operation's queued label and any phase
                        // starting with "Waiting" is shown verbatim; other phases add no detail.
                        transfer.phase == "Queued" -> transfer.operation.queuedLabel
                        transfer.phase.startsWith("Waiting") -> transfer.phase
                        else -> null
                    }
                ))
            }
            // Edit items use their map key as the strip id unchanged; a percent of 37.5 gives done
            // 37 of total 100.
            EditorBackgroundWork.edits.forEach { (id, edit) -> add(
                ProgressStripItem(
                    id,
                    edit.kind,
                    // Edits without a known percent report a zero total.
                    done = edit.percent?.toInt() ?: 0,
                    total = if (edit.percent == null) 0 else 100,
                    detail = edit.stage,
                    percent = edit.percent
                )
            ) }
            val sync = SyncActivity.current
            if (sync.active) {
                // A quick share shows as a plain SHARE item with the sync detail and no peer
                // lookup.
                if (sync.quickShare) add(ProgressStripItem(
                    "sync",
                    CountOperation.SHARE,
                    sync.completed,
                    sync.total,
                    sync.detail
                )) else {
                    // Resolve the peer's name only when the peer changes.
                    if (stripPeerId != sync.peerId) {
                        // Failures in config or JSON lookup, a blank name, or no foreground
                        // activity all fall back to "Paired device".
                        stripPeerName = foreground.get()?.let { activity ->
                            runCatching {
                                SyncPeers.view(
                                    DeviceSync.config(activity),
                                    sync.peerId
                                ).getJSONObject("peer").getString("name")
                            }.getOrNull()
                        }.takeUnless { it.isNullOrBlank() } ?: "Paired device"
                        // Caching by peer id stops the lookup from repeating on every 750 ms tick.
                        stripPeerId = sync.peerId
                    }
                    val currentFile = sync.fileTrace
                    // Shown as DELETE only while the current file is transferring as part of a
                    // removal batch; otherwise SYNC.
                    val operation =
                        if (currentFile?.status == "Transferring" &&
                            SyncBatches.isRemoval(currentFile.operation)
                        ) CountOperation.DELETE else CountOperation.SYNC
                    add(ProgressStripItem(
                        id = "sync",
                        operation = operation,
                        done = sync.completed,
                        total = sync.total,
                        syncLabels = SyncStripLabels(
                            stripPeerName,
                            syncProgressFolder(
                                detail = sync.detail,
                                batch = sync.folderBatch,
                                pairName = sync.pairName,
                                filePath = currentFile?.destinationPath
                            ),
                            when (SyncTransferDirection.from(sync)) {
                                // SEND maps to false, RECEIVE to true and anything else to null;
                                // the whole value is nulled while preparing, discovering or
                                // checking.
                                SyncTransferDirection.SEND -> false
                                SyncTransferDirection.RECEIVE -> true
                                else -> null
                            }.takeUnless {
                                syncIsChecking(
                                    preparing = currentFile?.status?.startsWith("Checking") == true,
                                    discovering = sync.folderBatch?.discovering == true,
                                    detail = sync.detail
                                )
                            }
                        )
                    ))
                }
            }
            // Resetting the cached id makes the next sync re-resolve the name, even for the same
            // peer.
            if (!sync.active) stripPeerId = ""
            // Skipped while a foreground transfer belongs to the organizer, so that work is not
            // listed both as a transfer and as its own item.
            if (AutoOrganizeActivity.running && active.none { it.organizer }) {
                val summary = AutoOrganizeActivity.summary()
                add(
                    ProgressStripItem(
                        id = "organizer",
                        operation = CountOperation.ORGANIZE,
                        done = summary?.moved ?: 0,
                        total = summary?.found ?: 0,
                    )
                )
            }
            // Only the first running, unpaused scan gets an item, and only once its state value
            // exists.
            activeScan()?.let { request -> request.model.state.value?.let { scan -> add(
                ProgressStripItem(
                    id = "scan:" + request.id,
                    operation = CountOperation.SCAN,
                    done = scan.scanned,
                    total = scan.scanTotal,
                    detail = if (request.afterTransfer) "Automation \u00b7 ${request.label}" else request.label,
                    duplicateCount = scan.likelyCopies
                )
            ) } }
        }
        // Ids come from running work, not from the items built above, so a paused scan or a backup
        // without model state keeps its visibility entry though it shows no item.
        val ids = buildSet {
            cleanup?.let { add(it.id) }
            addAll(EditorBackgroundWork.edits.keys)
            active.forEach { add("transfer:" + it.id) }
            if (SyncActivity.current.active) add("sync")
            if (BackupProgressBanner.active) add("backup")
            if (AutoOrganizeActivity.running) add("organizer")
            DuplicateScanSession.runningRequests().forEach { add("scan:" + it.id) }
        }
        // Visibility is trimmed before the new list is published, so the pager never sees stale
        // entries for the new items.
        stripVisibility.retain(ids)
        countsState.value = counts
    }

    /**
     * A request whose state is still null counts as not running.
     */
    private fun activeScan(): DuplicateScanSession.Request? =
        DuplicateScanSession.runningRequests().firstOrNull {
            it.model.state.value?.let { scan -> scan.running && !scan.paused } == true
        }
    /**
     * Decides whether the tick reposts itself; edits and the cleanup item are not counted, so with
     * only those present their display advances only on explicit refresh calls.
     */
    private fun hasWork() = BackupProgressBanner.active ||
        SyncActivity.current.active || AutoOrganizeActivity.running ||
        TransferProgress.activeForeground().isNotEmpty() || activeScan() != null

    /** Reopens the panel of one known transfer. */
    fun openTransferProgress(id: Long) {
        // Dropping the current banner makes the next render build a fresh one for this transfer.
        panelKey = "transfer:" + id
        clearPanel()
        refresh()
    }

    fun refresh() {
        // Removing before posting collapses a burst of refresh calls into one pending tick and
        // cancels any delayed 750 ms repost.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun noticePreferencesChanged(c: Context) {
        // Posted so panelKey is read and changed on the same thread as render.
        handler.post {
            val transfer = panelKey?.removePrefix("transfer:")
                ?.toLongOrNull()?.let(TransferProgress::snapshot)
            // True when the user has turned off the progress stage for the operation the panel
            // shows, in which case the panel closes.
            val hiddenProgress = when {
                transfer != null ->
                    !TransferDialogPrefs.stage(c, TransferProgress.run { transfer.noticePlugin() }, DialogStage.PROGRESS)
                panelKey == "organizer" ->
                    !TransferDialogPrefs.stage(c, DialogPlugin.ORGANIZE, DialogStage.PROGRESS)
                // Uses the active scan's afterTransfer flag rather than looking up the scan named
                // in the key; with no active scan it reads DialogPlugin.scan(false).
                panelKey?.startsWith("scan:") == true ->
                    activeScan().let {
                        !TransferDialogPrefs.stage(
                            c,
                            DialogPlugin.scan(it?.afterTransfer == true),
                            DialogStage.PROGRESS
                        )
                    }
                else -> false
            }
            if (hiddenProgress) {
                panelKey = null
                clearPanel()
            }
            refresh()
        }
    }

    /**
     * observeForever registrations are never removed, so the dock follows these sources for the
     * life of the process.
     */
    fun install(app: Application) {
        if (installed) return
        installed = true
        app.registerActivityLifecycleCallbacks(this)
        // Any key change in either preference file triggers a refresh.
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(settingsListener)
        app.getSharedPreferences("gallery_profiles", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(settingsListener)
        DuplicateScanSession.changes.observeForever { refresh() }
        DuplicateScanSession.progress.observeForever { refresh() }
        SyncActivity.state.observeForever { refresh() }
        TransferProgress.state.observeForever { refresh() }
        AutoOrganizeActivity.changes.observeForever { refresh() }
    }

    /**
     * Holds "transfer:<id>", "organizer", "scan:<id>", an edit id, or null when no panel is
     * chosen.
     */
    private var panelKey: String? = null
    /**
     * Progress-dialog keys seen on the last render, used to spot operations that have just
     * started.
     */
    private var previouslyActive = emptySet<String>()
    /**
     * Peer id whose name sits in stripPeerName; empty while no sync runs.
     */
    private var stripPeerId = ""
    private var stripPeerName = "Paired device"
    /**
     * Sets the key and discards the old banner, since a banner's title and actions are fixed when
     * it is created.
     */
    private fun showPanel(key: String) {
        panelKey = key
        clearPanel()
        refresh()
    }
    private fun clearPanel() {
        // Detaches the banner from BottomBannerStack before the reference is forgotten.
        panel?.get()?.let { BottomBannerStack.remove(it) }
        panel = null
    }
    private fun clear() {
        // Also detaches the backup banner, so nothing from the dock stays on the departing
        // activity.
        clearCounts(); clearPanel(); BackupProgressBanner.detach()
    }
    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refresh() }
    /**
     * Renders once and reposts while an activity is held and hasWork is true; the guard clear in
     * render does not stop the reposting.
     */
    private val tick = object : Runnable {
        override fun run() {
            render(); if (foreground.get() != null && hasWork()) handler.postDelayed(this, 750)
        }
    }
    private fun render() {
        // With no foreground activity, render does nothing.
        val activity = foreground.get() ?: return
        // Unlock screens, finishing or destroyed activities, and themes without colorPrimary get
        // the dock cleared instead of drawn.
        if (activity.isFinishing || activity.isDestroyed || activity is AppUnlockActivity ||
            !activity.theme.resolveAttribute(R.attr.colorPrimary, TypedValue(), true)
        ) return clear()
        BackupProgressBanner.render(activity)
        val active = TransferProgress.activeForeground()
        // When the organizer's own transfer is running, an organizer panel is switched to that
        // transfer's panel.
        active.firstOrNull { it.organizer }?.let { transfer ->
            if (panelKey == "organizer") {
                clearPanel()
                panelKey = "transfer:" + transfer.id
            }
        }
        val scan = activeScan()
        // Insertion order decides which newcomer wins the panel: scan first, then organizer, then
        // edits in map order.
        val progressDialogs = buildMap<String, DialogPlugin> {
            scan?.let { put("scan:" + it.id, DialogPlugin.scan(it.afterTransfer)) }
            if (AutoOrganizeActivity.running) put("organizer", DialogPlugin.ORGANIZE)
            EditorBackgroundWork.edits.forEach { (id, edit) -> put(
                id,
                if (edit.kind == CountOperation.PHOTO_EDIT) DialogPlugin.PHOTO_EDIT else DialogPlugin.VIDEO_EDIT
            ) }
        }
        // A newly started operation whose progress dialog is enabled takes the panel.
        if (panelKey == null) panelKey = progressDialogs.entries.firstOrNull {
            it.key !in previouslyActive &&
                TransferDialogPrefs.stage(activity, it.value, DialogStage.PROGRESS)
        }?.key
        // Updated after the choice, so an operation can claim the panel only on its first render;
        // after dismissal it is not reopened.
        previouslyActive = progressDialogs.keys
        // Otherwise surface the first transfer whose progress dialog is enabled.
        if (panelKey == null && !TransferProgress.hidden) panelKey = active.firstOrNull {
            TransferDialogPrefs.stage(activity, TransferProgress.run { it.noticePlugin() }, DialogStage.PROGRESS)
        }?.let { "transfer:" + it.id }
        // A snapshot exists only for keys of the form "transfer:<number>"; every other key gives
        // null.
        val transfer = panelKey?.removePrefix("transfer:")?.toLongOrNull()?.let(TransferProgress::snapshot)
        // The edit banner is built once, then detail and progress are refreshed each tick; a
        // percent of 42 becomes 0.42. The early return skips the close check below.
        EditorBackgroundWork.edits[panelKey]?.let { edit ->
            if (panel?.get() == null) {
                val editorBanner = CompletionBannerView.create(
                    activity, edit.kind.label, edit.stage,
                    actionLabel = "Open editor",
                    onAction = { edit.open.send() },
                    onDismiss = {
                        panelKey = null
                        clearPanel()
                        refresh()
                    },
                    progress = true,
                    featureIcon = if (edit.kind == CountOperation.PHOTO_EDIT)
                        R.drawable.ic_edit_photo else R.drawable.ic_edit_video
                )
                BottomBannerStack.attach(activity, editorBanner, 10)
                // Stored weakly so the next tick updates this banner instead of attaching another.
                panel = WeakReference(editorBanner)
            }
            panel?.get()?.findViewWithTag<TextView>("banner.detail")
                ?.text = edit.stage
            panel?.get()?.findViewWithTag<SharedOperationProgressBar>("banner.progress")
                ?.update(edit.percent?.div(100f))
            showCounts(active)
            return
        }
        // The organizer key counts only while it runs, and a scan key only while it names the
        // first active scan.
        val organizer = panelKey == "organizer" && AutoOrganizeActivity.running
        val scanDisplay = scan != null && panelKey == "scan:" + scan.id
        // Drops a key with no live operation behind it, for example a finished transfer or a
        // paused scan.
        if (panelKey != null && !organizer && !scanDisplay && (transfer == null || transfer.done)) {
            panelKey = null
            clearPanel()
        }
        if (organizer || scanDisplay || transfer != null && !transfer.done) {
            // Title, action and icon are fixed here, which is why every key change also calls
            // clearPanel.
            if (panel?.get() == null) {
                val operationTitle =
                    if (organizer) "Auto-organize" else if (scanDisplay) "Duplicate scan" else transfer!!.operation.activeLabel
                val activeAction = if (organizer) "Turn off" else if (scanDisplay) "Pause" else "Stop"
                val operationBanner = CompletionBannerView.create(
                    activity, operationTitle, "", activeAction,
                    {
                        if (organizer) AutoOrganizeStore.setEnabled(activity, false)
                        else if (scanDisplay) scan?.let { DuplicateScanSession.pause(it.id) }
                        else transfer?.let { TransferProgress.cancel(it.id) }
                    },
                    {
                        // Dismissing a transfer panel also calls TransferProgress.hide before the
                        // key is cleared.
                        if (transfer != null) TransferProgress.hide()
                        panelKey = null
                        clearPanel()
                        refresh()
                    }, progress = true,
                    deviceName = DeviceSync.deviceName(activity),
                    rowControls = transfer != null,
                    onUndo = if (transfer != null && transfer.operation in
                        setOf(TransferProgress.Operation.MOVE, TransferProgress.Operation.COPY)
                    ) ({ TransferCompletion.requestUndo(activity, transfer.id) }) else null,
                    featureIcon = when {
                        organizer -> R.drawable.ic_auto_organize
                        // Exhaustive over the three transfer operations; a scan falls through to
                        // null.
                        transfer != null -> when (transfer.operation) {
                            TransferProgress.Operation.MOVE -> R.drawable.ic_move
                            TransferProgress.Operation.COPY -> R.drawable.ic_copy_media
                            TransferProgress.Operation.DELETE -> R.drawable.ic_delete
                        }
                        // A scan's duplicates icon follows from its title.
                        else -> null
                    }
                )
                BottomBannerStack.attach(activity, operationBanner, 10)
                panel = WeakReference(operationBanner)
            }
            // Every tappable region opens duplicate results in MainActivity for this scan id;
            // listeners are re-set on each tick.
            if (scanDisplay) {
                val displayedScanId = scan.id
                val openScan = {
                    activity.startActivity(
                        Intent(activity, MainActivity::class.java)
                            .putExtra("openDuplicateResults", true)
                            .putExtra("duplicateScanId", displayedScanId)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    )
                }
                panel?.get()?.setOnClickListener { openScan() }
                panel?.get()?.findViewWithTag<View>("banner.progress")?.setOnClickListener { openScan() }
                panel?.get()?.findViewWithTag<View>("banner.folder")?.setOnClickListener { openScan() }
                panel?.get()?.findViewWithTag<View>("banner.detail")?.setOnClickListener { openScan() }
                panel?.get()?.findViewWithTag<View>("banner.title")?.setOnClickListener { openScan() }
            }
            // Tapping the organizer banner opens the auto-organize tab in MainActivity.
            if (organizer) panel?.get()?.setOnClickListener {
                activity.startActivity(
                    Intent(activity, MainActivity::class.java)
                        .putExtra("music.navigate.tab", R.id.autoOrganizeFragment)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
            if (transfer != null) {
                // Setting the operation on each tick keeps the banner's row controls matched to
                // the transfer.
                panel?.get()?.let { CompletionBannerView.transferOperation(it, transfer.operation) }
                val openTransfer = { TransferCompletion.openFile(activity, transfer.to, transfer.from) }
                panel?.get()?.setOnClickListener { openTransfer() }
                panel?.get()?.findViewWithTag<View>("banner.folder")?.setOnClickListener { openTransfer() }
                panel?.get()?.findViewWithTag<View>("banner.detail")?.setOnClickListener { openTransfer() }
                // Undo is disabled once a cancel has been requested.
                panel?.get()?.findViewWithTag<View>("banner.undo")?.isEnabled = !transfer.cancelRequested
            }
            val summary = if (organizer) AutoOrganizeActivity.summary() else null
            if (organizer || transfer != null) panel?.get()?.let {
                // Shows the organizer's current file, or otherwise the transfer's source.
                OperationThumbnail.bind(it, summary?.currentFile ?: transfer?.from)
            }
            val scanState = scan.takeIf { scanDisplay }?.model?.state?.value
            // Precedence is organizer summary, then scan state, then transfer, then 0.
            val done = summary?.moved ?: scanState?.scanned ?: transfer?.files ?: 0
            val total = summary?.found ?: scanState?.scanTotal ?: transfer?.totalFiles ?: 0
            // For a transfer, the parent of the destination: "/a/b/c.jpg" gives "/a/b", and a path
            // without a slash is kept whole.
            panel?.get()?.findViewWithTag<TextView>("banner.folder")?.text =
                if (organizer) summary?.destination.orEmpty().ifBlank { "Auto-organize" }
                else if (scanDisplay) scan!!.label
                else transfer!!.to.substringBeforeLast('/', transfer.to)
            // Bytes already done plus bytes of the current file, so 10 MB and 2 MB give 12 MB; 0
            // when no transfer.
            val unknownFileValue = transfer?.bytes?.plus(transfer.currentBytes) ?: 0L
            val progressFraction = operationProgressFraction(
                completedFiles = done,
                totalFiles = total,
                completedBytes = unknownFileValue,
                totalBytes = transfer?.totalBytes
            )
            // Reads like "3 / 10 files · 45% · 2.1 MB · <phase>"; a fraction of 0.456 shows 45%,
            // clamped to 0..100, and the size and phase parts appear only for transfers.
            panel?.get()?.findViewWithTag<TextView>("banner.title")?.text =
                "$done / $total files${progressFraction?.let {
                    " \u00b7 ${(it * 100).toInt().coerceIn(0, 100)}%"
                }.orEmpty()}${
                    transfer?.currentFileSize?.takeIf { it > 0 }?.let {
                        " \u00b7 ${Formatter.formatShortFileSize(activity, it)}"
                    }.orEmpty()
                }${
                    transfer?.let { " \u00b7 ${it.phase}" }.orEmpty()
                }"
            // Shows the file name after the last slash, or the phase when that is blank; scans
            // show their message.
            panel?.get()?.findViewWithTag<TextView>("banner.detail")?.text =
                summary?.let { it.currentFile.substringAfterLast('/').ifBlank { it.phase } }
                    ?: scanState?.message
                    ?: transfer?.let { t -> t.from.substringAfterLast('/').ifBlank { t.phase } }
            panel?.get()?.findViewWithTag<SharedOperationProgressBar>("banner.progress")
                ?.update(progressFraction?.toFloat())
        }
        // Rebuilt on every render that passes the guard, after the panel logic.
        showCounts(active)
    }
    /**
     * Clears what the previous activity showed before adopting the resumed one.
     */
    override fun onActivityResumed(a: Activity) { clear(); foreground = WeakReference(a); refresh() }
    /**
     * Acts only for the held activity, and cancels the pending tick so nothing renders into a
     * paused screen.
     */
    override fun onActivityPaused(a: Activity) { if (foreground.get() === a) { handler.removeCallbacks(tick); clear(); foreground.clear() } }
    /**
     * Covers an activity destroyed while still held, with the same cleanup as pause.
     */
    override fun onActivityDestroyed(a: Activity) { if (foreground.get() === a) { clear(); foreground.clear() } }
    override fun onActivityCreated(a: Activity, b: Bundle?) = Unit
    override fun onActivityStarted(a: Activity) = Unit
    override fun onActivityStopped(a: Activity) = Unit
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
}
