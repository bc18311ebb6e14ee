package app.iso.gk.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.utils.ActiveOperationDock
import app.iso.gk.utils.BackupOperationService
import app.iso.gk.utils.BackupProgress
import app.iso.gk.utils.BackupProgressBanner
import app.iso.gk.utils.SettingsBackup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Backup and restore state shared by the screen, the scheduled job, the progress banner and the
 * foreground service. One instance lives for the process, so an operation keeps running and
 * reporting after the screen closes. Only one operation runs at a time.
 */
class BackupRestoreModel private constructor(private val app: Application, db: GalleryDatabase) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var operation: Job? = null

    val busy = MutableLiveData(false)
    val status = MutableLiveData<String?>()
    val preview = MutableLiveData<String?>()
    val backupReview = MutableLiveData<String?>()
    val referenceAudit = MutableLiveData<String?>()
    internal val operationProgress = MutableLiveData<BackupProgress?>()
    val categoryResults = MutableLiveData<Map<SettingsBackup.Category, String>>(emptyMap())

    /** Categories checked on the screen; the fingerprint cache is left out unless chosen. */
    val selected: MutableSet<SettingsBackup.Category> =
        SettingsBackup.Category.entries.filter { it != SettingsBackup.Category.FINGERPRINTS }.toMutableSet()
    /** Categories chosen when a save picker was launched, read back in its result callback. */
    var pendingSaveCategories: Set<SettingsBackup.Category>? = null
    /** The loaded backup that a restore would apply. */
    var staged: SettingsBackup.Staged? = null
        private set
    /** The backup prepared for review, saved as is when its categories are saved. */
    var preparedBackup: SettingsBackup.Staged? = null
        private set
    var hasBackupAttempt = false
        private set
    var activeOperationName = "Backup"
        private set

    val backup = SettingsBackup(
        app,
        db,
        progress = { status.postValue(it) },
        onProgress = { operationProgress.postValue(it) },
        onCategoryResult = { category, result ->
            scope.launch { categoryResults.value = categoryResults.value.orEmpty() + (category to result) }
        },
    )

    /** Runs one operation with the busy flag, banner and foreground service; false when another runs. */
    private fun run(name: String, work: suspend () -> Unit): Boolean {
        if (busy.value == true) return false
        activeOperationName = name
        operationProgress.value = null
        busy.value = true
        BackupProgressBanner.begin(app, name)
        ContextCompat.startForegroundService(app, Intent(app, BackupOperationService::class.java))
        operation = scope.launch {
            try {
                work()
            } catch (error: CancellationException) {
                status.value = "$name stopped"
            } catch (error: Exception) {
                status.value = error.message ?: "$name failed"
            } finally {
                operationProgress.value = null
                busy.value = false
                ActiveOperationDock.refresh()
            }
        }
        return true
    }

    fun prepareBackup(categories: Set<SettingsBackup.Category>) {
        if (categories.isEmpty()) return
        hasBackupAttempt = true
        run("Backup") {
            categoryResults.value = categoryResults.value.orEmpty() - categories
            val prepared = backup.prepare(categories)
            preparedBackup = prepared
            backupReview.value = backup.backupSummary(prepared)
            status.value = "Backup ready. Review it, then save it."
        }
    }

    fun clearPreparedBackup() {
        preparedBackup = null
        backupReview.value = null
    }

    /** Saves to a document, or to a new archive inside a chosen folder. */
    fun save(uri: Uri, categories: Set<SettingsBackup.Category>, folder: Boolean = false) {
        if (categories.isEmpty()) return
        hasBackupAttempt = true
        // A prepared backup is reused only when it holds exactly the categories being saved.
        val prepared = preparedBackup?.takeIf { it.categories == categories }
        run("Backup") {
            status.value = if (folder) backup.saveNewInFolder(uri, categories, prepared) else backup.save(uri, categories, prepared)
            clearPreparedBackup()
        }
    }

    /** Scheduled backups wait for no one: false while a manual operation runs, so the job retries. */
    suspend fun scheduled(work: suspend (SettingsBackup) -> Unit): Boolean {
        if (busy.value == true) return false
        activeOperationName = "Scheduled backup"
        busy.value = true
        return try {
            work(backup)
            true
        } finally {
            operationProgress.value = null
            busy.value = false
        }
    }

    fun load(uri: Uri) = run("Restore") { stage(backup.stage(uri)) }

    fun recovery() = run("Restore") { stage(backup.recovery()) }

    private fun stage(loaded: SettingsBackup.Staged) {
        staged = loaded
        preview.value = null
        referenceAudit.value = null
        // Only categories the backup holds can be restored.
        selected.retainAll(loaded.categories)
        if (selected.isEmpty()) selected.addAll(loaded.categories)
        status.value = "Backup loaded. Review it before restoring."
    }

    fun review() {
        val loaded = staged ?: return
        run("Restore") { preview.value = backup.preview(loaded, selected.toSet()) }
    }

    fun auditReferences() {
        val loaded = staged ?: return
        run("Restore") { referenceAudit.value = backup.auditReferences(loaded, selected.toSet()) }
    }

    fun restore(replace: Boolean) {
        val loaded = staged ?: return
        val categories = selected.toSet()
        run("Restore") {
            status.value = backup.restore(loaded, categories, replace)
            staged = null
            preview.value = null
            referenceAudit.value = null
        }
    }

    /** Stops the running operation, as when the foreground service runs out of time. */
    fun interrupt() { operation?.cancel() }

    companion object {
        @Volatile
        var current: BackupRestoreModel? = null
            private set

        fun shared(app: Application, db: GalleryDatabase): BackupRestoreModel =
            current ?: synchronized(this) { current ?: BackupRestoreModel(app, db).also { current = it } }
    }
}
