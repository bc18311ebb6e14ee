package app.iso.gk.utils

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.NotesRepository
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID

class SettingsBackup(
    private val app: Context,
    private val db: GalleryDatabase,
    private val progress: (String) -> Unit = {},
    private val onProgress: (BackupProgress) -> Unit = {},
    private val onCategoryResult: (Category, String) -> Unit = { _, _ -> },
    private val tools: () -> NotesRepository = { NotesRepository.get(app) },
    private val catalog: () -> List<MediaItemObj> = {
        (app.applicationContext as? App)?.libraryViewModel?.mediaItems?.value ?: emptyList()
    }
) {
    enum class Category(
        val title: String
    ) {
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

    // Throttle state is shared across all stages of this instance.
    private var lastProgressAt = 0L
    private var lastProgressStage = ""

    private val preferenceFiles = mapOf(
        Category.SETTINGS to listOf(
            "Settings", "gallery_profiles", "AppPreferences", "priority_sorting", "media_type_filters",
            "startup_tabs", "playback_controls", "viewer_playback", "viewer_playback_mode",
            "video_resume_positions", "media_indicators", "transfer-dialogs", "viewer_panel_sizes",
            "scan_priority", "thumbnail_cache", "viewer_tutorial", "album_cover_choices",
            "files_ui", "external_volume_colors", "duplicate_keeper", "sync_notifications",
            "cache_cleanup_totals"
        ),
        Category.FAVORITES to listOf("album_favorites", "favorite_collections_ui", "created_albums"),
        Category.PINS to listOf("ordered_pins"),
        Category.STARS to listOf("viewer_saved_splits"),
        Category.AUTOMATION to listOf("auto_organize"),
        Category.DUPLICATES to listOf("duplicate_done", "duplicate_seen")
    )

    private val forbiddenSettings = setOf("SdCardTreeUri", "ExternalMediaTreeUris")

    // Reports at most every 250 ms within a stage, except for its first and last step.
    private fun report(
        stage: String,
        completed: Long = 0L,
        total: Long? = null,
        category: Category? = null
    ) {
        val now = SystemClock.elapsedRealtime()
        // Skips only middle steps of the same stage that come within 250 ms of the last report; a
        // new stage, completed = 0 and completed == total always get through.
        if (stage == lastProgressStage && completed != 0L && (total == null || completed != total) &&
            now - lastProgressAt < 250L
        ) return
        lastProgressStage = stage
        lastProgressAt = now
        val progress = BackupProgress(stage, completed, total)
        onProgress(progress)
        category?.let { onCategoryResult(it, progress.label()) }
    }

    // Reads a JSON-lines file record by record, reporting progress by bytes read.
    internal fun trackedRecords(file: File, stage: String): Sequence<JSONObject> = sequence {
        val total = file.length()
        var read = 0L
        file.bufferedReader().use { reader ->
            while (true) {
                val line = reader.readLine() ?: break
                // Adds one for the line break that readLine strips, so the running count tracks
                // file.length() when each character is one byte.
                read += line.length + 1L
                report(stage, read, total)
                // Blank lines are skipped; any other line must hold one whole JSON object or the
                // constructor throws.
                if (line.isNotBlank()) yield(JSONObject(line))
            }
        }
    }

    // Keeps only the rules the basic organizer can express, without their match fields.
    private fun basicOrganizerRules(json: String): String {
        val rules = JSONArray(json)
        val migrated = JSONArray()
        for (index in 0 until rules.length()) {
            val rule = rules.getJSONObject(index)
            if (!LegacyOrganizerRulePolicy.isBasic(
                    rule.optInt("autoMatchLength"),
                    rule.optString("autoMatchProfile")
                )
            ) continue
            // The match fields are removed only after the rule has passed the check that reads
            // them.
            rule.remove("autoMatchLength")
            rule.remove("autoMatchProfile")
            migrated.put(rule)
        }
        return migrated.toString()
    }

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun media(item: MediaItemObj) = DuplicateScanCheckpoint.media(item)
        .put("favoriteTime", item.timestampFavorite)
        .put("collection", item.favoriteCollectionId)
    // Reverses media(), restoring the two favorite fields on top of the checkpoint fields.
    internal fun decode(json: JSONObject) = DuplicateScanCheckpoint.media(json).copy(
        timestampFavorite = json.optLong("favoriteTime"),
        favoriteCollectionId = json.optString("collection").takeIf { it.isNotBlank() && it != "null" }
    )

    private suspend fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use {
            val buffer = ByteArray(32 * 1024)
            while (true) {
                // Checks for cancellation before each 32 KiB read, so large files stop promptly.
                currentCoroutineContext().ensureActive()
                val count = it.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters; byte 0x0a
        // becomes "0a".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private suspend fun writeBackupText(file: File, text: String) {
        val context = currentCoroutineContext()
        BackupIO.output(file) { context.ensureActive() }.bufferedWriter().use { it.write(text) }
    }

    private fun hash(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    // A random UUID gives each call its own folder under the cache directory.
    private fun directory() = File(app.cacheDir, "settings-backup/${UUID.randomUUID()}").apply { mkdirs() }

    // Tags each preference with its type so a restore can call the matching setter; sets become
    // JSON arrays, and any other type is tagged "string". For example, 5L gives
    // {"type":"long","value":5}.
    private fun encodeValue(value: Any?) = JSONObject()
        .put(
            "type",
            when (value) {
                is Boolean -> "boolean"
                is Int -> "int"
                is Long -> "long"
                is Float -> "float"
                is Set<*> -> "set"
                else -> "string"
            }
        )
        .put("value", if (value is Set<*>) JSONArray(value.toList()) else value)

    // Writes every row of the given tables as one JSON line, inside a single read transaction.
    private suspend fun exportRows(
        file: File,
        db: SQLiteDatabase,
        tables: List<String>,
        category: Category? = null
    ): Map<String, Long> {
        val counts = linkedMapOf<String, Long>()
        val context = currentCoroutineContext()
        BackupIO.output(file) { context.ensureActive() }.bufferedWriter().use { output ->
            db.beginTransactionNonExclusive()
            try {
                tables.forEach { table ->
                    db.rawQuery("SELECT * FROM $table", null).use { cursor ->
                        counts[table] = cursor.count.toLong()
                        // Passing no completed count (0) forces a report as each table starts,
                        // whatever the throttle timing.
                        report("Gathering $table", total = cursor.count.toLong(), category = category)
                        while (cursor.moveToNext()) {
                            report(
                                "Gathering $table",
                                cursor.position + 1L,
                                cursor.count.toLong(),
                                category
                            )
                            // Position is zero-based, so this fires at rows 1, 1001, 2001 and so
                            // on, labelled 0, 1000, 2000.
                            if (cursor.position % 1_000 == 0) progress("Saving $table \u00b7 ${cursor.position} records")
                            val values = JSONObject()
                            for (index in 0 until cursor.columnCount) {
                                values.put(
                                    cursor.getColumnName(index),
                                    when (cursor.getType(index)) {
                                        // JSONObject.NULL keeps the column in the record; a plain
                                        // null would drop the key.
                                        Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                                        else -> cursor.getString(index)
                                    }
                                )
                            }
                            // One object per line, in the form trackedRecords reads back:
                            // {"table": name, "values": {column: value}}.
                            output.append(JSONObject().put("table", table).put("values", values).toString()).append('\n')
                        }
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        return counts
    }
}
