/*
 * Keeps one JSON receipt per Quick Share transfer under app storage. begin creates an in-memory
 * entry for a running transfer; progress, published and thumbnail update its items; finish removes
 * it from the active map, settles item statuses and saves it. list reads receipts from disk,
 * returns a copy of the live entry for active ids and reports stale Transferring receipts as
 * interrupted, while delete overwrites a receipt with a tombstone. Every save posts a new nanoTime
 * to changes, so observers only need to notice that the value changed.
 */
package app.iso.gk.sync

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.AtomicFile
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object QuickShareTransfers {
    val changes = MutableLiveData(0L)
    // Transfers in progress, by id. Their receipts on disk are rewritten only at intervals.
    private val active = linkedMapOf<String, JSONObject>()
    /**
     * Per id, the elapsedRealtime of progress's last disk save; publishedAt holds its last post
     * without a save. finish clears both.
     */
    private val savedAt = linkedMapOf<String, Long>()
    private val publishedAt = linkedMapOf<String, Long>()

    private fun directory(context: Context) = File(context.filesDir, "quick-share-history").apply { mkdirs() }
    private fun file(context: Context, id: String): File {
        // The file name is the hex SHA-256 of the id, 64 characters for any id, so ids with
        // slashes or other characters still give a flat, fixed-length name.
        val key = MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(directory(context), "$key.json")
    }

    private fun save(context: Context, entry: JSONObject) {
        val target = file(context, entry.getString("id"))
        // AtomicFile keeps the previous receipt until the replacement is fully
        // written. Each save posts a new value to changes.
        AtomicFile(target).run {
            val output: FileOutputStream = startWrite()
            try {
                output.write(entry.toString().toByteArray()); finishWrite(output)
                // Use the transfer timestamp, not the rewrite time, so list() keeps its order.
                file(context, entry.getString("id")).setLastModified(entry.optLong("time", System.currentTimeMillis()))
            }
            catch (throwable: Throwable) { failWrite(output); throw throwable }
        }
        changes.postValue(System.nanoTime())
    }

    /**
     * A new row starts at 0 bytes and Waiting, and a negative size is stored as 0.
     */
    private fun item(name: String, size: Long) = JSONObject()
        .put("name", name).put("size", size.coerceAtLeast(0)).put("bytes", 0).put("status", "Waiting")

    @Synchronized fun begin(
        context: Context,
        id: String,
        incoming: Boolean,
        device: String,
        files: List<Pair<String, Long>>,
        method: String = "Quick Share",
    ) {
        // A repeated begin for the same id is ignored, so it cannot reset progress already
        // recorded.
        if (active.containsKey(id)) return
        val entry = JSONObject().apply { put("id", id).put("time", System.currentTimeMillis())
            .put("incoming", incoming).put("device", device).put("method", method).put("status", "Transferring")
            put("items", JSONArray().also { items -> files.forEach { (name, size) -> items.put(item(name, size)) } }) }
        active[id] = entry
        save(context, entry)
    }

    fun thumbnail(context: Context, transferId: String, displayName: String, source: File) {
        val supported = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "mp4", "mkv", "mov", "webm", "3gp")
        if (source.extension.lowercase() !in supported) return
        val target: FutureTarget<Bitmap> = Glide.with(context.applicationContext)
            .asBitmap().load(source).submit(96, 96)
        try {
            val bitmap = target.get(2, TimeUnit.SECONDS)
            // The folder uses the receipt's hash name, so delete can find it from the id alone.
            val scope = File(context.filesDir, "quick-share-thumbnails/${file(context, transferId).nameWithoutExtension}")
                .apply { mkdirs() }
            val name = MessageDigest.getInstance("SHA-256").digest(displayName.toByteArray())
                .joinToString("") { "%02x".format(it) }
            val thumbnail = File(scope, "$name.jpg").also { out -> out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) } }
            // Only the entry update holds the lock, so decoding and JPEG writing do not block
            // progress calls. If the transfer is no longer active, the receipt is left unchanged,
            // and the finally block still clears the Glide target.
            synchronized(this) {
                val entry = active[transferId] ?: return
                val items = entry.getJSONArray("items")
                // Every item with this display name gets the same thumbnail path.
                for (index in 0 until items.length()) if (items.getJSONObject(index).optString("name") == displayName)
                    items.getJSONObject(index).put("thumbnail", thumbnail.path)
                save(context, entry)
            }
        } catch (exception: Exception) {
            // A failed thumbnail leaves the receipt without one.
        } finally {
            Glide.with(context.applicationContext).clear(target)
        }
    }

    @Synchronized fun progress(
        context: Context,
        id: String,
        name: String,
        size: Long,
        bytes: Long,
        verified: Boolean = false,
    ) {
        val entry = active[id] ?: return
        val items = entry.getJSONArray("items")
        val row = (0 until items.length()).map(items::getJSONObject)
            .firstOrNull { it.optString("name") == name } ?: item(name, size).also(items::put)
        // Bytes are clamped to [0, size]. For example, size 100 and bytes 150 store 100, and size
        // -5 stores size 0 and bytes 0.
        row.put("size", size.coerceAtLeast(0)).put("bytes", bytes.coerceIn(0, size.coerceAtLeast(0)))
            .put("status", if (verified) "Verified" else "Transferring")
        val now = SystemClock.elapsedRealtime()
        // Always persist verification. Byte-only updates are saved at most every
        // five seconds and published at most every 750 ms.
        if (!verified && now - (savedAt[id] ?: 0L) <= 5_000) {
            if (now - (publishedAt[id] ?: 0L) > 750L) {
                publishedAt[id] = now
                changes.postValue(System.nanoTime())
            }
            return
        }
        savedAt[id] = now
        save(context, entry)
    }

    /**
     * The path changes only the in-memory entry, with no save or post, so it reaches disk with the
     * next progress save or finish.
     */
    @Synchronized fun published(context: Context, id: String, name: String, file: File) {
        val entry = active[id] ?: return
        val items = entry.getJSONArray("items")
        for (index in 0 until items.length()) if (items.getJSONObject(index).optString("name") == name)
            items.getJSONObject(index).put("path", file.path)
    }

    @Synchronized fun finish(context: Context, id: String, status: String, files: List<File> = emptyList()) {
        // Unknown ids return early. Removing the entry first makes any later progress, published
        // or thumbnail call for this id do nothing.
        val entry = active.remove(id) ?: return
        savedAt.remove(id)
        publishedAt.remove(id)
        entry.put("status", status)
        val items = entry.getJSONArray("items")
        for (index in 0 until items.length()) items.getJSONObject(index).apply {
            // Completed sets bytes to the full size, so every item shows as fully transferred.
            if (status == "Completed") put("status", "Completed").put("bytes", optLong("size"))
            // Keep a verified item's status instead of overwriting it with the
            // transfer's status.
            else if (optString("status") != "Verified") put("status", status)
        }
        // Each file is skipped if some item already has its path. Otherwise it fills the path of
        // the first item with the same name, or is appended as a Completed row sized from the
        // file.
        files.forEach { file ->
            val row = (0 until items.length()).map(items::getJSONObject)
                .firstOrNull { it.optString("name") == file.name }
            val present = (0 until items.length()).any { items.getJSONObject(it).optString("path") == file.path }
            // put returns its JSONObject, so the elvis branch runs only when no row matched.
            if (!present) row?.put("path", file.path) ?: items.put(
                item(file.name, file.length()).put("bytes", file.length()).put("status", "Completed").put("path", file.path),
            )
        }
        save(context, entry)
    }

    /**
     * Returns up to [limit] receipts that are not deleted, newest first.
     */
    @Synchronized fun list(context: Context, limit: Int = 30): List<JSONObject> =
        (directory(context).listFiles() ?: emptyArray()).asSequence()
            // AtomicFile may leave only a .bak backup after an interrupted
            // write. Treat both names as the same receipt.
            .mapNotNull { file ->
                when {
                    file.name.endsWith(".json") -> file
                    file.name.endsWith(".json.bak") -> File(file.parentFile, file.name.removeSuffix(".bak"))
                    else -> null
                }
            }
            .distinct()
            .sortedByDescending {
                // A missing .json reports 0, so the .bak's time orders it instead.
                it.lastModified().takeIf { modified -> modified > 0 }
                    ?: File("${it.path}.bak").lastModified()
            }
            .mapNotNull { file ->
                runCatching {
                    // AtomicFile reads the backup when one exists. Unreadable or malformed
                    // receipts are dropped by runCatching.
                    AtomicFile(file).readFully().decodeToString().let(::JSONObject)
                }.getOrNull()
            }
            .filterNot { it.optBoolean("deleted") }
            .take(limit)
            // A saved receipt still marked Transferring without an active
            // transfer was interrupted.
            .map { entry -> active[entry.optString("id")]?.let { JSONObject(it.toString()) } ?: interruptedReceipt(entry) }
            // Order by transfer time, not by file modification time.
            .toList().sortedByDescending { it.optLong("time") }

    private fun interruptedReceipt(entry: JSONObject): JSONObject {
        // Only Transferring receipts change, and only their Waiting and Transferring items.
        // Verified and Completed items keep their status. The change applies to the parsed copy
        // and is not written back.
        if (entry.optString("status") != "Transferring") return entry
        entry.put("status", "Interrupted")
        val items = entry.optJSONArray("items") ?: return entry
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            if (item.optString("status") in setOf("Waiting", "Transferring"))
                item.put("status", "Interrupted")
        }
        return entry
    }

    @Synchronized fun delete(context: Context, id: String) {
        // An active transfer is never deleted.
        if (active.containsKey(id)) return
        // Overwrite the receipt with a tombstone so list() skips it.
        save(context, JSONObject().put("id", id).put("deleted", true))
        File(context.filesDir, "quick-share-thumbnails/${file(context, id).nameWithoutExtension}").deleteRecursively()
    }

    @Synchronized fun importLegacy(context: Context, entries: List<JSONObject>) {
        entries.forEach { entry ->
            val id = "legacy:${entry.optLong("time")}:${entry.optString("device")}:${entry.optBoolean("incoming")}"
            // Any existing receipt, tombstones included, is skipped, so re-importing neither
            // duplicates entries nor brings back deleted ones.
            if (file(context, id).exists()) return@forEach
            val copy = JSONObject(entry.toString()).put("id", id)
            val items = JSONArray()
            entry.optJSONArray("receivedFiles")?.let { legacyFiles ->
                for (i in 0 until legacyFiles.length()) File(legacyFiles.getString(i)).let { file ->
                    items.put(item(file.name, file.length()).put("bytes", file.length()).put("status", entry.optString("status")).put("path", file.path))
                }
            }
            save(context, copy.put("items", items))
        }
    }

    /**
     * Strips the shared-storage root. "/storage/emulated/0/Download/a.png" becomes
     * "Download/a.png", and other paths are returned unchanged.
     */
    fun displayPath(path: String) = path
        .replace(Regex("^/storage/emulated/[0-9]+/"), "").removePrefix("/storage/self/primary/")
}
