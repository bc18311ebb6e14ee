package app.iso.gk.utils

import android.content.Context
import app.iso.gk.main.App
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncRunQueue
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class SettingsBackup(private val appContext: Context) {

    enum class Category(val title: String) {
        SETTINGS("Settings and layouts"),
        FAVORITES("Favorites and collections"),
        PINS("Media and album pins"),
        STARS("Starred split views"),
        AUTOMATION("Auto-organize rules"),
        DUPLICATES("Saved duplicate scans and history"),
        FINGERPRINTS("Fingerprint cache (can be large)"),
        NOTES("Notes and attachments"),
        TODOS("To-do lists, attachments and reminders"),
        VOICE("Voice recordings")
    }

    // Checks that a restore may start, saves a recovery copy, applies the staged backup
    // and falls back to the previous data when that fails.
    private suspend fun restoreAdmitted(
        staged: Staged,
        categories: Set<Category>,
        replace: Boolean
    ): String {
        if (categories.any { ToolBackup.kinds.containsKey(it) } && ToolSyncData.hasOpenEditors)
            throw IllegalStateException("Close Notes and To-do editors before restoring tools")
        ToolBackup.validate(appContext, staged.directory, categories)
        if (DeviceSync.isTransferring() || SyncRunQueue.active)
            throw IllegalStateException("Finish or stop sync before restoring")
        require(categories.isNotEmpty() && staged.categories.containsAll(categories)) {
            "Select valid backup categories"
        }
        // Outside App, the scan and transfer checks are skipped.
        val idle = withContext(Dispatchers.Main) {
            appContext.applicationContext !is App ||
                !DuplicateScanSession.hasWork() &&
                DuplicateScanSession.all().all { it.finished && it.model.state.value?.busy != true }
        }
        if (!idle) throw IllegalStateException("Finish or cancel running, paused, and queued scans before restoring")
        if (appContext.applicationContext is App && TransferProgress.state.value?.done == false)
            throw IllegalStateException("Close transfer progress before restoring")
        return withContext(Dispatchers.IO) {
            // Kept so the copy callback can stop when this coroutine is cancelled.
            val context = coroutineContext
            report("Saving recovery backup")
            // Read before anything is applied, so it can be written back if a tool restore fails.
            val previousProfiles = prefs("gallery_profiles").getString("profiles", null)
            // Favorites and pins are captured together whenever either is restored, so recovery
            // puts both back.
            val rollbackCategories = if (
                Category.FAVORITES !in categories && Category.PINS !in categories
            ) categories else categories + setOf(Category.FAVORITES, Category.PINS)
            val rollback = capture(rollbackCategories)
            try {
                val recovery = File(appContext.filesDir, "settings-restore-recovery").apply { mkdirs() }
                // A unique name keeps a half-copied tree apart from the published recovery backup.
                val pending = File(recovery, "pending-${UUID.randomUUID()}")
                try {
                    BackupIO.copyTree(rollback.directory, pending, { context.ensureActive() })
                    val previous = File(recovery, "previous")
                    val older = File(recovery, "older").also { it.deleteRecursively() }
                    // Keeps at most one older copy. The previous copy moves to older, pending
                    // becomes previous, and older is moved back if that rename fails.
                    if (previous.exists() && !previous.renameTo(older))
                        throw IllegalStateException("Could not retain the previous recovery backup")
                    if (!pending.renameTo(previous)) {
                        if (older.exists() && !older.renameTo(previous))
                            throw IllegalStateException("Could not recover the previous backup")
                        throw IllegalStateException("Could not publish recovery backup")
                    }
                    older.deleteRecursively()
                } finally {
                    // Runs on every path. After a successful rename, pending no longer exists.
                    pending.deleteRecursively()
                }
            } catch (t: Throwable) {
                // Nothing has been applied yet, so the capture is dropped and the error rethrown.
                rollback.discard()
                throw t
            }
            // On success the rollback is discarded and the result returned. A failure is kept for
            // recovery.
            val failure = runCatching {
                apply(staged, categories, replace, rollback = false)
            }.fold(
                onSuccess = { success ->
                    rollback.discard()
                    return@withContext success
                },
                onFailure = { it }
            )
            try {
                report("Recovering previous data")
                // NonCancellable lets recovery finish even if the caller was cancelled. Recovery
                // errors are attached to the original failure as suppressed, and the original is
                // rethrown.
                runCatching { withContext(NonCancellable + Dispatchers.IO) {
                    apply(rollback, rollbackCategories, replace = true, rollback = true)
                } }.onFailure(failure::addSuppressed)
                if (categories.any { ToolBackup.kinds.containsKey(it) }) {
                    prefs("gallery_profiles").edit().apply {
                        if (previousProfiles == null) remove("profiles")
                        else putString("profiles", previousProfiles)
                    }.commit()
                }
            } finally {
                rollback.discard()
            }
            throw failure
        }
    }

}
