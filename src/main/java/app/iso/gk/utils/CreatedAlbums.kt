/*
 * Keeps a list of user-created album folders in private preferences as a JSON array under
 * "directories", each entry holding a URI, name, path and random generation. remember adds
 * entries, rebase rewrites them after a folder rename, and load turns those still present on disk
 * into albums. Removal runs in two phases around a storage operation: a receipt of matching
 * entries is written to a cleanup folder first, and afterwards those entries are dropped only if
 * their folder is gone. Receipts left behind by a failure stay on disk until recoverCleanup
 * finishes them.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.AtomicFile
import androidx.documentfile.provider.DocumentFile
import app.iso.gk.model.Album
import java.io.File
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object CreatedAlbums {
    private fun prefs(context: Context) =
        context.getSharedPreferences("created_albums", Context.MODE_PRIVATE)
    /**
     * Maps a storage document id of the form volume:relative to a filesystem path, e.g.
     * "primary:DCIM/Trips" with primary root "/storage/emulated/0/" gives
     * "/storage/emulated/0/DCIM/Trips". Ids without a colon, with "." or ".." segments, or with a
     * volume outside the allowed pattern give null.
     */
    fun absolutePath(documentId: String, primaryRoot: String): String? {
        if (!documentId.contains(':')) return null
        val volume = documentId.substringBefore(':'); val relative = documentId.substringAfter(':').trim('/')
        val segments = relative.split('/')
        if (segments.any { it == "." || it == ".." }) return null
        val root = when {
            volume == "primary" -> primaryRoot.trimEnd('/')
            volume.matches(Regex("[A-Za-z0-9-]+")) && volume != "emulated" -> "/storage/$volume"
            else -> return null
        }
        // An id such as "primary:" has an empty relative part and yields the volume root itself.
        return if (relative.isEmpty()) root else "$root/$relative"
    }
    /**
     * Any earlier entry with the same path is dropped so the new one replaces it. The fresh
     * generation makes the stored JSON differ from any copy captured in a pending cleanup receipt,
     * so an old receipt cannot remove a re-remembered folder. A failed commit throws instead of
     * returning quietly.
     */
    @Synchronized fun remember(context: Context, uri: Uri, name: String, path: String) {
        val directories = JSONArray(prefs(context).getString("directories", "[]"))
        val rewritten = JSONArray()
        for (index in 0 until directories.length()) directories.getJSONObject(index).takeIf { it.getString("path") != path }?.let { rewritten.put(it) }
        rewritten.put(JSONObject().put("uri", uri.toString()).put("name", name).put("path", path).put("generation", UUID.randomUUID().toString()))
        check(prefs(context).edit().putString("directories", rewritten.toString()).commit())
    }

    private fun cleanupDirectory(context: Context) = File(context.filesDir, "created-album-cleanup")

    /**
     * Also reports pending when the folder exists but cannot be listed, since a null listing is
     * not counted as empty.
     */
    fun cleanupPending(context: Context) = cleanupDirectory(context).let { it.exists() && it.listFiles()?.isEmpty() != true }

    private fun writeCleanup(file: File, value: JSONObject) {
        RecoveryRecordStorage.write(file, value.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Entries are matched by their exact JSON text, so an entry changed since the receipt was
     * written, for example renamed or remembered again, is kept. A matching entry is dropped only
     * when its folder no longer exists on disk.
     */
    private fun finishCleanup(context: Context, file: File, value: JSONObject) {
        check(value.getInt("version") == 1)
        val expected = value.getJSONArray("entries")
        val identities = (0 until expected.length()).map {
            expected.getJSONObject(it).toString()
        }.toSet()
        val current = JSONArray(prefs(context).getString("directories", "[]"))
        val retained = JSONArray()
        (0 until current.length()).forEach { index ->
            val entry = current.getJSONObject(index)
            if (entry.toString() !in identities || File(entry.getString("path")).exists()) {
                retained.put(entry)
            }
        }
        val changed = prefs(context).edit()
            .putString("directories", retained.toString())
            .putString("cleanup_generation", UUID.randomUUID().toString())
            .commit()
        // The receipt is cleared only after the preferences commit succeeds, so a failed write
        // leaves it for recoverCleanup to retry.
        if (!changed) throw IllegalStateException("Folder discovery cleanup is pending; recovery receipt retained")
        RecoveryRecordStorage.clear(file)
    }

    /** Captured while the folder is still visible; removal happens only after the storage operation is durable. */
    private fun prepareCleanup(context: Context, path: String): Pair<File, JSONObject>? {
        val directories = JSONArray(prefs(context).getString("directories", "[]"))
        val expected = JSONArray()
        (0 until directories.length()).forEach { index ->
            val entry = directories.getJSONObject(index)
            // Rebasing the path onto itself works as a membership test: an entry is captured
            // whenever FolderRenamePaths.rebase returns non-null for it.
            if (FolderRenamePaths.rebase(entry.getString("path"), path, path) != null) expected.put(entry)
        }
        if (expected.length() == 0) return null
        // A random file name lets several receipts coexist; the receipt is written before the
        // caller's operation runs.
        val cleanup = File(cleanupDirectory(context), "${UUID.randomUUID()}.json")
        val value = JSONObject().put("version", 1).put("entries", expected)
        writeCleanup(cleanup, value)
        return cleanup to value
    }

    /**
     * Paths are deduplicated and all receipts are written before operation runs, then each is
     * finished in order. If operation or a finish throws, the remaining receipts stay on disk and
     * cleanupPending stays true until recoverCleanup handles them. The scope from beginRecycleMove
     * is closed by use on both the normal and the failing path.
     */
    @Synchronized
    fun <T> withDirectoryCleanup(context: Context, paths: Collection<String>, operation: () -> T): T {
        BackupReadOnly.requireWritable()
        return BackupReadOnly.beginRecycleMove().use {
            val cleanups = paths.distinct().mapNotNull { prepareCleanup(context, it) }
            val result = operation()
            cleanups.forEach { (cleanup, value) -> finishCleanup(context, cleanup, value) }
            result
        }
    }

    @Synchronized
    fun forget(context: Context, path: String) = withDirectoryCleanup(context, listOf(path)) {}

    @Synchronized
    @Throws(java.io.IOException::class)
    fun recoverCleanup(context: Context) {
        BackupReadOnly.requireWritable()
        BackupReadOnly.beginRecycleMove().use {
            val directory = cleanupDirectory(context)
            if (!directory.exists()) return
            // Records may appear under .bak or .new names, so the suffixes are stripped and
            // duplicates merged to finish each receipt once; only .json base names are processed.
            val failures = RecoveryRecordStorage.records(directory).map {
                File(it.path.removeSuffix(".bak").removeSuffix(".new"))
            }.distinctBy { it.path }.filter { it.extension == "json" }.mapNotNull { cleanup ->
                try {
                    finishCleanup(
                        context,
                        cleanup,
                        JSONObject(String(AtomicFile(cleanup).readFully(), Charsets.UTF_8)),
                    )
                    null
                } catch (e: Exception) {
                    e
                }
            }
            // Every receipt is tried before anything is thrown; the IOException carries the
            // failure count and the first failure as its cause.
            if (failures.isNotEmpty()) throw java.io.IOException(
                "${failures.size} saved-folder cleanup operation(s) need recovery",
                failures.first(),
            )
        }
    }

    @Synchronized
    fun rebase(context: Context, oldRoot: String, newRoot: String) {
        val directories = JSONArray(prefs(context).getString("directories", "[]"))
        for (index in 0 until directories.length()) {
            val entry = directories.getJSONObject(index)
            // Entries that rebase does not move, or whose new path has no document id, are left
            // unchanged.
            val path = FolderRenamePaths.rebase(entry.getString("path"), oldRoot, newRoot) ?: continue
            val source = Uri.parse(entry.getString("uri"))
            val documentId = FolderRenamePaths.documentId(path) ?: continue
            // The new URI keeps the stored URI's tree with the new document id; the changed JSON
            // also means an older cleanup receipt no longer matches this entry.
            entry.put("path", path).put("name", path.substringAfterLast('/'))
                .put("uri", DocumentsContract.buildDocumentUriUsingTree(source, documentId).toString())
        }
        check(
            prefs(context).edit()
                .putString("directories", directories.toString())
                .putString("rename_recovery_generation", UUID.randomUUID().toString())
                .commit()
        ) { "Could not persist renamed folder discovery; recovery retained" }
    }
    fun load(context: Context): List<Album> {
        // Unreadable stored JSON yields no albums instead of an error, and each entry is parsed in
        // its own runCatching so one bad entry is skipped alone.
        val directories = runCatching { JSONArray(prefs(context).getString("directories", "[]")) }
            .getOrElse { JSONArray() }
        return buildList {
            for (index in 0 until directories.length()) {
                val album = runCatching {
                    val entry = directories.getJSONObject(index)
                    val uri = Uri.parse(entry.getString("uri"))
                    val document = DocumentFile.fromSingleUri(context, uri)
                    val storedPath = entry.getString("path")
                    val fileAdministration = java.io.File(storedPath)
                    // Either the SAF document or the stored file path must still be a directory.
                    if (document?.isDirectory != true && !fileAdministration.isDirectory) return@runCatching null
                    (document?.name ?: entry.getString("name")) to
                        absolutePath(
                            DocumentsContract.getDocumentId(uri),
                            android.os.Environment.getExternalStorageDirectory().absolutePath,
                        )
                }.getOrNull()
                if (album == null) continue
                // Entries whose document id does not map to a path through absolutePath are
                // skipped.
                add(Album(album.first, -1, emptyList(), album.second ?: continue))
            }
        }
    }
}
