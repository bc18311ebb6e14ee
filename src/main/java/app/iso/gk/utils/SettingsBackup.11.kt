package app.iso.gk.utils

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import app.iso.gk.model.MediaItemObj
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

class SettingsBackup(private val app: Context, private val progress: (String) -> Unit) {
    companion object {
        private const val VALIDATION_SCHEMA = 2
    }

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
        VOICE("Voice recordings"),
    }

    data class Staged(val directory: File, val categories: Set<Category>, val created: Long) {
        fun discard() {
            directory.deleteRecursively()
        }
    }

    // Maps saved media records of a staged backup to the media currently on the device.
    inner class Resolver(private val staged: Staged) : Closeable {
        /**
         * The index lives inside the staging directory, so discard() also removes it.
         */
        private val index = SQLiteDatabase.openOrCreateDatabase(File(staged.directory, "resolution.sqlite"), null)
        private val unavailable = HashSet<String>()
        private val cache = object : LinkedHashMap<String, MediaItemObj?>() {}
        private var checked = 0

        init {
            if (index.version != VALIDATION_SCHEMA) index.execSQL("DROP TABLE IF EXISTS refs")
            // The key (uri, media) with CONFLICT_REPLACE collapses identical records into one row.
            // Records that share a URI but differ in content stay as separate rows.
            index.execSQL("CREATE TABLE IF NOT EXISTS refs(uri TEXT,id INTEGER,resume TEXT,media TEXT,PRIMARY KEY(uri,media))")
            index.execSQL("CREATE INDEX IF NOT EXISTS refs_id ON refs(id)")
            index.execSQL("CREATE INDEX IF NOT EXISTS refs_resume ON refs(resume)")
            // The version is stamped inside the same transaction as the inserts, so an interrupted
            // build leaves it unset and the next open drops and rebuilds the table.
            if (index.version != VALIDATION_SCHEMA) {
                index.beginTransaction()
                try {
                    trackedRecords(File(staged.directory, "media.jsonl"), "Preparing media references").forEach { o ->
                        val m = decode(o)
                        index.insertWithOnConflict("refs", null, ContentValues().apply {
                            put("id", m.id)
                            put("uri", m.uri.toString())
                            put("resume", hash(m.uri.toString()))
                            put("media", o.toString())
                        }, SQLiteDatabase.CONFLICT_REPLACE)
                    }
                    index.version = VALIDATION_SCHEMA
                    index.setTransactionSuccessful()
                } finally {
                    index.endTransaction()
                }
            }
        }

        fun byId(id: Long) = reference("id", id.toString())

        fun byUri(uri: String) = if (uri.isBlank()) null else reference("uri", uri)

        fun byResume(key: String) = reference("resume", key)

        // Resume keys are already hashed URIs, so they share the "uri:" prefix.
        private fun missingReference(key: String, value: String) {
            unavailable += when (key) {
                "uri" -> "uri:${hash(value)}"
                "resume" -> "uri:$value"
                else -> "$key:$value"
            }
        }

        private fun reference(key: String, value: String): MediaItemObj? {
            val matches = linkedMapOf<String, MediaItemObj>()
            index.rawQuery("SELECT media FROM refs WHERE $key=?", arrayOf(value)).use { cursor ->
                while (cursor.moveToNext()) resolve(decode(JSONObject(cursor.getString(0))))?.let { matches["${it.uri}"] = it }
            }
            // Rows are keyed by their current URI, so several rows resolving to the same item
            // count as one match. Two or more distinct items make the reference ambiguous, and it
            // is treated as unavailable.
            if (matches.size == 1) return matches.values.single()
            if (matches.size > 1) { missingReference(key, value); return null }
            // The alias fallback runs only for URI lookups that found nothing. It is accepted only
            // when exactly one alternative resolves.
            if (key == "uri") BackupMediaAliases.mediaId(value)?.let { id ->
                val alternatives = linkedMapOf<String, MediaItemObj>()
                index.rawQuery("SELECT media FROM refs WHERE id=?", arrayOf(id.toString())).use { cursor ->
                    while (cursor.moveToNext()) {
                        val old = decode(JSONObject(cursor.getString(0)))
                        if (BackupMediaAliases.sameFile(value, old.uri.toString(), old.folderPath)) resolve(old)?.let { alternatives["${it.uri}"] = it }
                    }
                }
                if (alternatives.size == 1) return alternatives.values.single()
            }
            missingReference(key, value)
            return null
        }

        fun resolve(old: MediaItemObj): MediaItemObj? {
            val cacheKey = "${old.uri}|${old.folderPath}|${old.nameRaw}|${old.size}|${old.mediaType}"
            // containsKey is used because a null result is cached too, so an item that failed to
            // resolve is not looked up again.
            if (cache.containsKey(cacheKey)) return cache[cacheKey]
            // Progress is reported on every 500th uncached check, for example at 500, 1000 and
            // 1500.
            if (++checked % 500 == 0) progress("Checking media · $checked references · ${missing} unavailable")
            var current = atSavedLocation(old)
            if (current == null) {
                val matches = linkedMapOf<String, MediaItemObj>()
                index.rawQuery("SELECT media FROM refs WHERE id=?", arrayOf(old.id.toString())).use { cursor ->
                    while (cursor.moveToNext()) {
                        val candidate = decode(JSONObject(cursor.getString(0)))
                        if (candidate.nameRaw == old.nameRaw && candidate.size == old.size && candidate.mediaType == old.mediaType &&
                            BackupMediaAliases.sameFile(old.uri.toString(), candidate.uri.toString(), candidate.folderPath)
                        ) atSavedLocation(candidate)?.let { matches["${it.uri}"] = it }
                    }
                }
                if (matches.size == 1) current = matches.values.single()
            }
            // A later successful resolve clears an earlier unavailable mark for the same URI, so
            // missing reflects the latest outcome.
            if (current == null) missingReference("uri", old.uri.toString()) else unavailable -= "uri:${hash(old.uri.toString())}"
            cache[cacheKey] = current
            return current
        }

        // Looks the item up at its saved path in the media store, then checks file and document URIs directly.
        private fun atSavedLocation(old: MediaItemObj): MediaItemObj? {
            // When folderPath is null this becomes a relative path, but it is only used when
            // folderPath is not blank.
            val original = File(old.folderPath ?: "", old.nameRaw ?: old.name).absolutePath
            if (!old.folderPath.isNullOrBlank()) {
                val root = Environment.getExternalStorageDirectory().absolutePath
                BackupMediaPaths.candidates(original, root).forEach { path ->
                    val match = try {
                        app.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.Files.FileColumns._ID), "${MediaStore.MediaColumns.DATA}=? AND ${MediaStore.MediaColumns.SIZE}=?", arrayOf(path, old.size.toString()), null)?.use {
                            // Exactly one row must match path and size. Zero or several rows give
                            // no match for this candidate.
                            if (it.count == 1 && it.moveToFirst()) fromUri(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), it.getLong(0))) else null
                        }
                    } catch (e: SecurityException) {
                        null
                    } catch (e: FileNotFoundException) {
                        null
                    }
                    // Path and size alone are not enough: the name and media type must also agree.
                    if (match != null && match.nameRaw == old.nameRaw && match.mediaType == old.mediaType) return match
                }
            }
            // A file URI is kept as it is when the file still exists with the saved size.
            if (old.uri?.scheme == "file" && File(old.uri!!.path ?: "").run { isFile && length() == old.size }) return old
            if (old.uri?.authority == "com.android.externalstorage.documents") {
                val d = DocumentFile.fromSingleUri(app, old.uri!!)
                // Any exception from the document provider counts as no match.
                if (runCatching { d != null && d.exists() && d.name == old.nameRaw && d.length() == old.size }.getOrDefault(false)) return old
            }
            return null
        }

        override fun close() { index.close() }
        val missing get() = unavailable.size
    }
}
