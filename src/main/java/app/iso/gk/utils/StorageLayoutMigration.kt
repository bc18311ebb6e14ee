/*
 * Moves the app's files to a new storage layout once per process, on the first activity resume
 * after all-files access is granted. The code relocates aged pending files from the old recycle
 * folders into the recycle bin and moves the legacy root folder to its new location. It then
 * rewrites stored paths that still point into the old folder. Each run holds BackupReadOnly, does
 * trash first and then the root folder on that lock's worker context, and releases the lock.
 * Progress markers kept in SharedPreferences let a failed or interrupted run resume on a later
 * resume.
 */
package app.iso.gk.utils

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.AtomicFile
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncStore
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object StorageLayoutMigration {
    /**
     * Keeps repeated resume callbacks from starting a second migration while one is still running.
     */
    private val busy = AtomicBoolean()
    /**
     * Set only after both migrations finish without throwing. Volatile so resumes on the main
     * thread see the write made from the IO coroutine.
     */
    @Volatile private var completedThisProcess = false

    fun install(app: Application) {
        // When this system property is "true", no callback is registered and the migration never
        // runs in this process.
        if (System.getProperty("obvoto.deviceTest") == "true") return
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Every resume calls start. The guards in start turn later calls into no-ops.
            override fun onActivityResumed(activity: Activity) = start(app)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private fun start(app: Application) {
        // The compareAndSet comes last, so busy is claimed only when a run will actually proceed.
        if (completedThisProcess || !hasAllFilesAccess() || !busy.compareAndSet(false, true)) return
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            var locked = false
            try {
                withContext(Dispatchers.Main) {
                    // locked becomes true only after acquire returns, so finally releases only a
                    // lock this run actually holds.
                    BackupReadOnly.acquire(app, true)
                    locked = true
                }
                // Trash is migrated before the root folder. An exception in either one skips the
                // rest and leaves completedThisProcess false.
                withContext(BackupReadOnly.workerContext()) {
                    migrateTrash(app)
                    migrateDefaultFolder(app)
                }
                completedThisProcess = true
            } catch (e: Exception) {
                // Failed check calls land here as exceptions. The failure is only logged, so the
                // next resume retries the whole migration.
                LibraryDebugLog.mark(app, "storage.migration.pending", e.message.orEmpty())
            } finally {
                if (locked) {
                    BackupReadOnly.release()
                }
                // Cleared after the lock is released, so a new run cannot start while this one
                // still holds it.
                busy.set(false)
            }
        }
    }

    /** Moves recycled files from the old recycle folders into the recycle bin and rewrites their metadata keys. */
    internal fun migrateTrash(
        c: Context,
        legacyDirectories: List<File>? = null,
    ) {
        // origins maps a recycle key to a path. plans maps a key to a JSON object {old, new} that
        // records a move in progress.
        val origins = c.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE)
        val plans = c.getSharedPreferences("recycle_relocation", Context.MODE_PRIVATE)
        val recycleBinDirectory = RecycleBinUtil.getRecycleBinDirectory()
        // createNewFile returns false when .nomedia already exists, and that result is ignored.
        recycleBinDirectory.apply { mkdirs(); File(this, ".nomedia").createNewFile() }
        // Old recycle folders under Pictures and Music.
        val oldRecycleRoots = legacyDirectories ?: listOf(
            Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MUSIC,
        ).map { File(Environment.getExternalStoragePublicDirectory(it), "J Gallery Recycle Bin") }
        // listFiles returns null for a missing folder, so that root is skipped.
        oldRecycleRoots.forEach { root -> root.listFiles()?.filter {
            // Only ".pending-" files untouched for more than an hour (3,600,000 ms) are adopted.
            // Those without an origin are given one under Pictures/"obvoTo Restored".
            it.isFile && it.name.startsWith(".pending-") && System.currentTimeMillis() - it.lastModified() > 3_600_000L
        }?.forEach { file ->
            if (!origins.contains(file.path)) {
                // For example, ".pending-42-photo.jpg" becomes "photo.jpg", which is then placed
                // under the restored folder in Pictures.
                val name = file.name.replaceFirst(Regex("^\\.pending-[0-9]+-"), "")
                val restored = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "obvoTo Restored/$name")
                // commit writes synchronously. A failed write throws and aborts the run before any
                // file is moved.
                check(origins.edit().putString(file.path, restored.path).commit())
            }
        } }
        // The union includes keys that exist only in plans, so a move recorded before an
        // interruption is finished even if its origin entry was already rewritten.
        for (key in (origins.all.keys + plans.all.keys).toSet()) {
            // A recorded plan takes precedence, so a resumed move reuses its original source and
            // destination.
            val planned = plans.getString(key, null)?.let(::JSONObject)
            val old = planned?.getString("old")?.let(::File)
                ?: runCatching {
                    // A key starting with '/' is taken as a path. A file URI gives its path, and
                    // any other URI is resolved through the MediaStore DATA column. An exception
                    // or a null result skips the key.
                    val uri = Uri.parse(key)
                    when {
                        key.startsWith('/') -> key
                        uri.scheme == ContentResolver.SCHEME_FILE -> uri.path
                        else -> c.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                    }?.let(::File)
                }.getOrNull() ?: continue
            // Only paths allowed by RecyclePathPolicy are moved.
            if (!RecyclePathPolicy.contains(old.parent.orEmpty()) || old.parentFile == recycleBinDirectory) continue
            // For a new move, the destination name is chosen and persisted before anything is
            // renamed.
            val destination = planned?.getString("new")?.let(::File) ?: File(recycleBinDirectory, old.name).let { preferred ->
                var candidate = preferred; var index = 1
                // If "photo.jpg" already exists in the bin, this tries "photo (1).jpg", then
                // "photo (2).jpg", until it finds a free name.
                while (candidate.exists()) candidate = File(recycleBinDirectory, "${old.nameWithoutExtension} ($index).${old.extension}").also { index++ }
                // The planned move is stored before the rename so an interrupted run can resume it.
                check(plans.edit().putString(key, JSONObject().put("old", old.path).put("new", candidate.path).toString()).commit())
                candidate
            }
            // If old is already gone, the rename happened in an earlier run, and only the metadata
            // steps below remain.
            if (old.exists()) {
                // This refuses to overwrite an existing file at the destination.
                check(!destination.exists()) { "Recycle destination already exists" }
                check(old.renameTo(destination)) { "Could not relocate recycled file" }
            }
            // Metadata moves only once the file is actually at the destination. Otherwise the plan
            // stays in place for the next run.
            if (destination.isFile) {
                // Move recycle metadata from the old keys to the new path.
                for (name in listOf("recycle_origins", "recycle_media_state", "recycled_albums")) {
                    val prefs = c.getSharedPreferences(name, Context.MODE_PRIVATE)
                    // An entry may be stored under the original key, the plain path or the file
                    // URI form. distinct avoids repeating work when two of these forms are equal.
                    for (oldKey in listOf(key, old.path, Uri.fromFile(old).toString()).distinct()) {
                        // recycled_albums stores its entries with a "member:" prefix, so both the
                        // old and new keys carry it.
                        val storageKey = if (name == "recycled_albums") "member:$oldKey" else oldKey
                        val newKey = if (name == "recycled_albums") "member:${destination.path}" else destination.path
                        prefs.getString(storageKey, null)?.let { value ->
                            check(prefs.edit().putString(newKey, value).remove(storageKey).commit())
                        }
                    }
                }
                // recoveryKey reads these aliases to map old keys to the file's new path.
                check(c.getSharedPreferences("recycle_key_aliases", Context.MODE_PRIVATE)
                    .edit().putString(key, destination.path).putString(old.path, destination.path).commit())
                RecycleFileExtras.forget(c, old)
                RecycleFileExtras.remember(c, destination)
                // The plan is removed last. If the run is interrupted earlier, it is redone from
                // the plan on the next run.
                check(plans.edit().remove(key).commit())
                // Rescans the old path, which no longer holds the file.
                MediaScannerConnection.scanFile(c, arrayOf(old.path), null, null)
                // Remove the old recycle folder once it is empty.
                old.parentFile?.takeIf { it.name == "J Gallery Recycle Bin" }?.delete()
            }
        }
    }

    /** Returns the current path recorded for a recycle key, or the key itself. */
    fun recoveryKey(c: Context, key: String): String =
        c.getSharedPreferences("recycle_key_aliases", Context.MODE_PRIVATE).getString(key, key) ?: key

    /** Moves the legacy obvoTo folder to the new root and rebases stored paths. */
    internal suspend fun migrateDefaultFolder(
        c: Context,
        old: File = ObvoToStorage.legacyRoot(),
        target: File = ObvoToStorage.destinationRoot(),
    ) {
        // root_started is set before the folder is moved, and root_complete after every stored
        // path is rebased.
        val prefs = c.getSharedPreferences("storage_layout", Context.MODE_PRIVATE)
        if (prefs.getBoolean("root_complete", false)) return
        if (old.exists()) {
            // When both folders exist, this throws. start logs the failure, and each later resume
            // hits the same check.
            check(!target.exists()) {
                "Both obvoTo folders exist; keep both until their contents can be reconciled"
            }
            // Does not descend into symbolic-link directories. Each regular file is wrapped as
            // media for the album rename.
            val media = old.walkTopDown()
                .onEnter { !Files.isSymbolicLink(it.toPath()) }
                .filter { it.isFile }
                .map { FileBrowser.media(c, it) }
                .toList()
            // Persisted before the move, so a run interrupted after the move still rebases paths
            // even though old no longer exists.
            check(prefs.edit().putBoolean("root_started", true).commit())
            // Rename through the album rename path so media metadata follows the move.
            val result = renameAlbum(
                c,
                Album("obvoTo", 0L, media, old.path),
                "obvoTo",
                target,
            )
            // The failure message comes from the rename result.
            check(result.renamed) { result.message }
            // Runs on the main thread. If the application context is not App, nothing is
            // reconciled.
            withContext(Dispatchers.Main) {
                (c.applicationContext as? App)?.libraryViewModel
                    ?.reconcileMediaChanges(result.changedMedia)
            }
        }
        // Rebasing runs right after a move or on a later resume. It is skipped when this process
        // never started a move.
        if (target.exists() && prefs.getBoolean("root_started", false)) {
            // Rebase stored paths that still point into the old folder.
            SyncStore(c).update { root ->
                for (id in SyncPeers.ids(root)) SyncPeers.update(root, id) { peer ->
                    peer.optJSONArray("folders")?.let { folders ->
                        for (i in 0 until folders.length()) {
                            val item = folders.getJSONObject(i)
                            val rebased = FolderRenamePaths.rebase(item.optString("path"), old.path, target.path)
                            // A null rebase result leaves the entry unchanged.
                            if (rebased != null) item.put("path", rebased)
                        }
                    }
                    FolderRenamePaths.rebase(peer.optString("root"), old.path, target.path)
                        ?.let { peer.put("root", it) }
                }
            }
            // The saved edits folder is rewritten only when rebase returns a new path.
            SettingsSharedPrefs.getEditsSaveFolder(c)?.let { saved ->
                FolderRenamePaths.rebase(saved, old.path, target.path)
                    ?.let { SettingsSharedPrefs.setEditsSaveFolder(c, it) }
            }
            // Every .json history file is read and rewritten, even when none of its paths change.
            File(c.filesDir, "quick-share-history").listFiles()
                ?.filter { it.extension == "json" }?.forEach { file ->
                    val json = JSONObject(file.readText())
                    json.optJSONArray("items")?.let { items ->
                        for (i in 0 until items.length()) {
                            val item = items.getJSONObject(i)
                            FolderRenamePaths.rebase(item.optString("path"), old.path, target.path)
                                ?.let { item.put("path", it) }
                        }
                    }
                    // AtomicFile writes to a separate file and swaps it in at finishWrite.
                    // failWrite discards the partial output before the error is rethrown.
                    val backup = AtomicFile(file)
                    val stream = backup.startWrite()
                    try {
                        stream.write(json.toString().toByteArray(Charsets.UTF_8))
                        backup.finishWrite(stream)
                    } catch (t: Throwable) {
                        backup.failWrite(stream)
                        throw t
                    }
                }
        }
        check(prefs.edit().putBoolean("root_complete", true).commit())
        ObvoToStorage.rootReady()
    }

}
