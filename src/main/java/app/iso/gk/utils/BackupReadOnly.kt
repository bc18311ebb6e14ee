/*
 * Makes app storage read-only for the length of a backup, restore or maintenance run. acquire
 * takes the SettingsRestoreGate monitor and refuses to start while another run, a folder rename, a
 * recycle move, a pending recovery, active transfers or scans, or an open editor exists. If all
 * checks pass, it sets storageOperation and the gate flag, and release clears both. The thread
 * doing the work marks itself as owner through onWorker or workerContext, so allow and
 * requireWritable let its own writes through while blocking every other thread. Recycle moves and
 * folder renames hold counted Closeable tokens under the same monitor, so they and acquire exclude
 * each other.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncIndexUpdates
import app.iso.gk.sync.SyncRunQueue
import java.io.Closeable
import java.io.File
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.asContextElement

object BackupReadOnly {
    /**
     * Per-thread ownership flag, set to true only inside onWorker(true) or in coroutines that
     * carry workerContext.
     */
    private val owner = ThreadLocal<Boolean>()
    /**
     * Stays non-null while storage is locked, and its text doubles as the message shown to the
     * user. It is volatile so that reads made outside the monitor see changes.
     */
    @Volatile private var storageOperation: String? = null
    /**
     * Weak keys let activities that are never untracked drop out once they are collected.
     */
    private val editors = Collections.synchronizedMap(WeakHashMap<Activity, Boolean>())
    private var lastNotice = 0L

    val active get() = storageOperation != null
    val ownsOperation get() = owner.get() == true
    val blocked get() = active && !ownsOperation
    internal val blockedMessage get() = "${storageOperation ?: "Storage is locked."} Changes are temporarily locked."

    fun allow(context: Context): Boolean {
        val message = storageOperation ?: return true
        if (ownsOperation) return true
        val now = SystemClock.elapsedRealtime()
        // Shows at most one toast per 1.5 seconds of elapsed realtime.
        if (now - lastNotice > 1_500L) {
            lastNotice = now
            Handler(Looper.getMainLooper()).post {
                // The message is checked again on the main thread, so the toast is skipped if the
                // lock was released or changed before the post ran.
                if (storageOperation == message) Toast.makeText(
                    context.applicationContext,
                    "$message Browsing is available; changes are locked.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        return false
    }

    internal fun <T> onWorker(authorized: Boolean, block: () -> T): T {
        val previous = owner.get()
        owner.set(authorized)
        // Restores the previous value, so nested calls and reused pool threads keep the ownership
        // they had before.
        try { return block() } finally { owner.set(previous) }
    }

    fun requireWritable() { check(!blocked) { blockedMessage } }

    fun editScreen(name: String) = name.startsWith("app.iso.gk.ui.edit.") ||
        name.endsWith("NoteEditorActivity") || name.endsWith("VoiceRecorderActivity") ||
        name.contains("CacheClean") || name.endsWith("EmptyFoldersActivity")

    /**
     * Counts only editors that are neither finishing nor destroyed, and locks the map while
     * iterating over it.
     */
    private fun editing() = synchronized(editors) { editors.keys.any { !it.isFinishing && !it.isDestroyed } }

    fun track(activity: Activity, created: Boolean) {
        if (!editScreen(activity.javaClass.name)) return
        if (created) editors[activity] = true else editors.remove(activity)
    }

    private var recycleMoves = 0
    private var folderRenames = 0

    /**
     * Fails while storage or a settings restore is locked. Otherwise it counts the move and
     * returns a token whose close decrements the count only once, even if close is called twice.
     */
    internal fun beginRecycleMove(): Closeable = synchronized(SettingsRestoreGate) {
        check(!active && !SettingsRestoreGate.active.get()) { blockedMessage }
        recycleMoves++
        object : Closeable { var closed = false
            override fun close() { synchronized(SettingsRestoreGate) { if (!closed) { closed = true; recycleMoves-- } } } }
    }

    internal fun beginFolderRename(): Closeable = synchronized(SettingsRestoreGate) {
        check(!active && !SettingsRestoreGate.active.get()) { blockedMessage }
        folderRenames++
        object : Closeable { var closed = false
            override fun close() { synchronized(SettingsRestoreGate) { if (!closed) { closed = true; folderRenames-- } } } }
    }

    /**
     * Checks that no rename or recycle is in progress and that no recovery record from an
     * interrupted profile change, recycle, album cleanup or folder rename remains.
     */
    internal fun requireSettledRename(context: Context) {
        synchronized(SettingsRestoreGate) {
            check(!ProfilePersistence.pending(context)) {
                "A profile change needs recovery before backup or restore. Reopen obvoTo to retry."
            }
            check(folderRenames == 0) { "Finish the folder rename before backup or restore" }
            check(recycleMoves == 0) { "Finish recycling before backup or restore" }
            check(
                !RecycleMoveRecovery.pending(context) && !RecycleExitRecovery.pending(context) &&
                    !CreatedAlbums.cleanupPending(context) && !EmptyRecycleRecovery.pending(context) &&
                    !EmptyFolderRestoreRecovery.pending(context)
            ) {
                "A recycle operation needs recovery before backup or restore. Files and recovery records are retained."
            }
            val recovery = File(context.filesDir, "album-rename-recovery.json")
            // A leftover rename record, or its .bak copy, means a rename was interrupted and still
            // needs recovery.
            check(!recovery.exists() && !File(recovery.path + ".bak").exists()) {
                "A folder rename needs recovery before backup or restore. Reopen obvoTo to retry recovery; your files and recovery record are retained."
            }
        }
    }

    fun acquire(context: Context, maintenance: Boolean = false) {
        synchronized(SettingsRestoreGate) {
            check(!active && !SettingsRestoreGate.active.get()) { "Another backup or restore is running" }
            check(folderRenames == 0) {
                "Finish the folder rename before backup or restore"
            }
            check(recycleMoves == 0) {
                "Finish recycling before backup or restore"
            }
            requireSettledRename(context)
            // Every background worker, the move queue and every tracked edit screen must be idle;
            // any one of them makes acquire fail.
            val idle = !DeviceSync.isTransferring && !SyncRunQueue.active &&
                TransferProgress.state.value.let { it == null || it.done } &&
                !DuplicateScanSession.hasWork() && MoveQueue.pendingCount == 0 &&
                !editing() && !SyncIndexUpdates.busy && !DuplicateDeleteQueue.isBusy
            check(idle) { "Finish active transfers and scans before backup or restore" }
            check(!ToolSyncData.hasOpenEditors && !NotesRepository.hasPendingWrites) {
                "Close Notes and To-do editors before backup or restore"
            }
            // The maintenance flag only chooses which reason users see while storage is locked.
            storageOperation = if (maintenance)
                "Updating obvoTo storage." else "Backup or restore is running."
            SettingsRestoreGate.active.set(true)
        }
    }

    fun release() {
        // Clears both flags under the same monitor that acquire uses, so acquire never sees one
        // flag set without the other.
        synchronized(SettingsRestoreGate) {
            storageOperation = null
            SettingsRestoreGate.active.set(false)
        }
    }

    /** Carries the worker's ownership into coroutines that may resume on another thread. */
    fun workerContext(): ThreadContextElement<Boolean> = owner.asContextElement(true)
}
