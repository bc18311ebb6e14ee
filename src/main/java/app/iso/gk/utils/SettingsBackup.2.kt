package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SettingsBackup(private val app: Context) {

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

    // Runs block on the backup worker context, taking the read-only lease only
    // when the current operation does not already own it.
    private suspend fun <T> withAdmission(block: suspend () -> T): T {
        // A nested call already holds the lease, so it only checks the rename state. Releasing in
        // that case would drop the outer operation's lease.
        val ownsLease = !BackupReadOnly.ownsOperation
        if (ownsLease) BackupReadOnly.acquire(app) else BackupReadOnly.requireSettledRename(app)
        // The try starts after acquire, so a failed acquire never releases a lease it did not get.
        try {
            return withContext(BackupReadOnly.workerContext()) { block() }
        } finally {
            if (ownsLease) BackupReadOnly.release()
        }
    }

    /**
     * This runs on IO without taking the read-only lease.
     */
    suspend fun prepare(categories: Set<Category>): Staged = withContext(Dispatchers.IO) {
        capture(categories, reportCategories = true)
    }

    /** Reads the per-category summary from a staged archive's manifest. */
    fun backupSummary(staged: Staged): String {
        // The manifest must hold a "summary" object keyed by each staged category's name. A
        // missing key throws JSONException.
        val summary = JSONObject(File(staged.directory, "manifest.json").readText())
            .getJSONObject("summary")
        return staged.categories.joinToString("\n\n") { "${it.title}: ${summary.getString(it.name)}" }
    }

    /** Writes a backup to the given archive uri. */
    suspend fun save(uri: Uri, categories: Set<Category>, prepared: Staged? = null): String =
        withAdmission { saveAdmitted(uri, categories, prepared) }

    /** Writes a backup to a newly created archive below a user-selected tree. */
    suspend fun saveNewInFolder(
        tree: Uri, categories: Set<Category>, prepared: Staged? = null
    ): String = withAdmission { saveAdmitted(tree, categories, prepared, true) }

}
