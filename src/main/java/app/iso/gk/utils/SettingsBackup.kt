/*
 * Backs up and restores preferences, favorites, pins, Starred split views, organizer rules,
 * duplicate-scan history, the fingerprint cache and tool data. It works through a staging
 * directory of JSON and JSON-lines files plus a checksummed manifest. capture gathers the selected
 * categories into a cache directory, and saveAdmitted zips that directory to a document and reads
 * it back through stageDocument to verify it. stage extracts and checks an archive for preview,
 * auditReferences or restore. A restore holds the read-only lease from withAdmission, publishes a
 * recovery capture of the current data and then applies the staged data, remapping media
 * references through a Resolver built from the backup's media.jsonl.
 */
package app.iso.gk.utils

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.text.format.Formatter
import androidx.documentfile.provider.DocumentFile
import androidx.room.withTransaction
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.ui.viewer.SplitViewBookmarks
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caps each metadata .json file in a capture at 8 MiB (8 × 1024 × 1024 = 8,388,608 bytes), the
 * same figure stageDocument checks on extraction.
 */
private const val MANIFEST_MAX_BYTES = 8L * 1024L * 1024L

/**
 * progress receives occasional free-text status, onProgress receives the throttled updates from
 * report, and onCategoryResult receives per-category status lines. tools and catalog are
 * suppliers, read each time they are invoked. catalog defaults to the app's current library list,
 * or to an empty list when that is not available.
 */
class SettingsBackup(
    internal val app: Context,
    internal val db: GalleryDatabase,
    private val progress: (String) -> Unit = {},
    private val onProgress: (BackupProgress) -> Unit = {},
    private val onCategoryResult: (Category, String) -> Unit = { _, _ -> },
    private val tools: () -> NotesRepository = { NotesRepository.get(app) },
    private val catalog: () -> List<MediaItemObj> = {
        (app.applicationContext as? App)?.libraryViewModel?.mediaItems?.value ?: emptyList()
    }
) {
    // Each constant's name is the key used in the manifest's categories and summary. stageDocument
    // and recovery turn those names back with valueOf, so renaming a constant makes older archives
    // fail to stage. The title is only display text.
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

    // Throttle state for report, shared by every operation run through this instance.
    private var lastProgressAt = 0L
    private var lastProgressStage = ""

    // Shared-preference file names exported for each category. The two DUPLICATES files are
    // skipped by the generic restore loop in apply and are written by restoreDuplicates, because
    // their keys are scan ids that need remapping.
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

    // Keys of the Settings file that capture never exports and that apply neither removes on
    // replace nor writes from a backup.
    private val forbiddenSettings = setOf("SdCardTreeUri", "ExternalMediaTreeUris")

    // Reports at most every 250 ms within a stage, except for its first and last step.
    internal fun report(
        stage: String,
        completed: Long = 0L,
        total: Long? = null,
        category: Category? = null
    ) {
        val now = SystemClock.elapsedRealtime()
        // A call is dropped only when it repeats the previous stage, is neither the first step
        // (completed 0) nor the last (completed equals total), and arrives within 250 ms of the
        // last reported call. For example, one stage called quickly with 0, 1, …, 10 out of 10
        // reports only 0 and 10. A new stage name always goes through.
        if (stage == lastProgressStage && completed != 0L && (total == null || completed != total) &&
            now - lastProgressAt < 250L
        ) return
        lastProgressStage = stage
        lastProgressAt = now
        val progress = BackupProgress(stage, completed, total)
        onProgress(progress)
        // The per-category line is sent only for reported calls, so a throttled step updates
        // neither listener.
        category?.let { onCategoryResult(it, progress.label()) }
    }

    // Reads a JSON-lines file record by record, reporting progress by bytes read.
    internal fun trackedRecords(file: File, stage: String): Sequence<JSONObject> = sequence {
        // total and read are byte counts, so progress follows the file position rather than the
        // record count, and the last line ends at file.length() even without a trailing newline.
        val total = file.length()
        var read = 0L
        // The file is reopened at the byte offset for each batch of lines and closed before any
        // line is yielded, so a consumer that throws or stops early leaves no handle open.
        var ended = false
        while (!ended) {
            // Each batch holds up to 256 lines, each paired with the byte offset just past it.
            val lines = ArrayList<Pair<String, Long>>()
            file.inputStream().use { stream ->
                stream.channel.position(read)
                val input = stream.buffered()
                // Bytes are gathered raw and decoded one whole line at a time, so a multi-byte
                // UTF-8 character is never split.
                val line = java.io.ByteArrayOutputStream()
                var at = read
                while (lines.size < 256 && !ended) {
                    val b = input.read()
                    // at counts the bytes consumed, newline included; for the text a, newline, b
                    // the two lines end at offsets 2 and 3.
                    if (b >= 0) at++
                    if (b < 0 || b == '\n'.code) {
                        // A newline always emits a line, even an empty one. End of file emits only
                        // a non-empty pending line, so a trailing newline adds no record. A
                        // trailing carriage return is dropped for CRLF files.
                        if (b >= 0 || line.size() > 0) lines += line.toString("UTF-8").trimEnd('\r') to at
                        line.reset()
                        ended = b < 0
                    } else line.write(b)
                }
            }
            for ((line, end) in lines) {
                // The running count is the byte offset after this line, so it tracks file.length().
                read = end
                report(stage, read, total)
                // Blank lines advance progress but yield nothing. A line that is not valid JSON
                // throws from JSONObject and ends the sequence.
                if (line.isNotBlank()) yield(JSONObject(line))
            }
        }
    }

    // Keeps only the rules the basic organizer can express, without their match fields.
    private fun basicOrganizerRules(json: String): String {
        // Rules that LegacyOrganizerRulePolicy.isBasic rejects are dropped, and the ones kept lose
        // their two match fields. Input that is not a JSON array throws, which fails the capture.
        val rules = JSONArray(json)
        val migrated = JSONArray()
        for (index in 0 until rules.length()) {
            val rule = rules.getJSONObject(index)
            if (!LegacyOrganizerRulePolicy.isBasic(
                    rule.optInt("autoMatchLength"),
                    rule.optString("autoMatchProfile")
                )
            ) continue
            rule.remove("autoMatchLength")
            rule.remove("autoMatchProfile")
            migrated.put(rule)
        }
        return migrated.toString()
    }

    // Files are opened by name in private mode; a name with no stored data reads as having no
    // keys.
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    // Extends the DuplicateScanCheckpoint record with favorite time and collection. decode reads
    // the same two fields back, so the two functions must change together.
    private fun media(item: MediaItemObj) = DuplicateScanCheckpoint.media(item)
        .put("favoriteTime", item.timestampFavorite)
        .put("collection", item.favoriteCollectionId)
    // A missing collection and the literal text null, which optString gives for a JSON null, both
    // decode to no collection. A missing favoriteTime decodes to 0.
    internal fun decode(json: JSONObject) = DuplicateScanCheckpoint.media(json).copy(
        timestampFavorite = json.optLong("favoriteTime"),
        favoriteCollectionId = json.optString("collection").takeIf { it.isNotBlank() && it != "null" }
    )

    private suspend fun digest(file: File): String {
        // Hashes the file in 32 KiB chunks and checks for cancellation before each read, so a
        // large file can be abandoned partway. The result is lowercase hex, 64 characters for
        // SHA-256.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use {
            val buffer = ByteArray(32 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                val count = it.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private suspend fun writeBackupText(file: File, text: String) {
        val context = currentCoroutineContext()
        // The calling coroutine's cancellation check is passed to BackupIO.output alongside the
        // write.
        BackupIO.output(file) { context.ensureActive() }.bufferedWriter().use { it.write(text) }
    }

    // Lowercase hex SHA-256 of the text. It is the key form of video resume positions and of uri
    // entries in Resolver's unavailable set.
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    // Each call creates a distinct UUID directory under cacheDir/settings-backup. Callers remove
    // it through Staged.discard or their own failure handling.
    private fun directory() = File(app.cacheDir, "settings-backup/${UUID.randomUUID()}").apply { mkdirs() }

    // Tags each preference value with its type so that apply can call the matching editor method.
    // Sets become JSON arrays, and any type not listed, such as a String, is tagged string.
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
        // Counts are keyed by table in the order given. Each equals the cursor's row count, read
        // before iteration.
        val counts = linkedMapOf<String, Long>()
        val context = currentCoroutineContext()
        BackupIO.output(file) { context.ensureActive() }.bufferedWriter().use { output ->
            db.beginTransactionNonExclusive()
            try {
                tables.forEach { table ->
                    db.rawQuery("SELECT * FROM $table", null).use { cursor ->
                        counts[table] = cursor.count.toLong()
                        // A completed value of 0 is never throttled, so every table's stage opens
                        // visibly.
                        report("Gathering $table", total = cursor.count.toLong(), category = category)
                        while (cursor.moveToNext()) {
                            report(
                                "Gathering $table",
                                cursor.position + 1L,
                                cursor.count.toLong(),
                                category
                            )
                            // Free-text progress fires at positions 0, 1000, 2000 and so on.
                            if (cursor.position % 1_000 == 0) progress("Saving $table \u00b7 ${cursor.position} records")
                            val values = JSONObject()
                            // Values keep their SQLite storage class: integers as Long, floats as
                            // Double, NULL as JSON null and anything else as text.
                            // restoreDuplicates converts them back through its values helper.
                            for (index in 0 until cursor.columnCount) {
                                values.put(
                                    cursor.getColumnName(index),
                                    when (cursor.getType(index)) {
                                        Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                                        else -> cursor.getString(index)
                                    }
                                )
                            }
                            // Each row is one line holding its table name and values, so one file
                            // can hold several tables; scans.jsonl holds scans, files and
                            // dismissed.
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

    // Runs block on the backup worker context, taking the read-only lease only
    // when the current operation does not already own it.
    private suspend fun <T> withAdmission(block: suspend () -> T): T {
        // A nested call, such as restoreAdmitted calling capture, finds the operation already
        // owned. It only checks the rename state instead of taking a second lease, and only the
        // call that acquired the lease releases it.
        val ownsLease = !BackupReadOnly.ownsOperation
        if (ownsLease) BackupReadOnly.acquire(app) else BackupReadOnly.requireSettledRename(app)
        try {
            // The block runs on the worker context that BackupReadOnly supplies, not on the
            // caller's dispatcher.
            return withContext(BackupReadOnly.workerContext()) { block() }
        } finally {
            if (ownsLease) BackupReadOnly.release()
        }
    }

    // Captures with per-category reporting turned on, for a later backupSummary and a save with
    // the same categories.
    suspend fun prepare(categories: Set<Category>): Staged = withContext(Dispatchers.IO) {
        capture(categories, reportCategories = true)
    }

    /** Reads the per-category summary from a staged archive's manifest. */
    fun backupSummary(staged: Staged): String {
        // Throws if the manifest summary lacks an entry for any staged category.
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

    private suspend fun saveAdmitted(
        destination: Uri,
        categories: Set<Category>,
        staged: Staged?,
        createNew: Boolean = false
    ): String {
        return withContext(Dispatchers.IO) {
            report("Preparing backup")
            // A prepared capture is reused. Otherwise a new one is made with category reporting
            // turned on.
            val capture = staged ?: capture(categories, true)
            // The selection must equal the prepared one exactly; a subset or a superset is
            // rejected.
            if (capture.categories != categories) throw IllegalArgumentException("Review the selected backup options again")
            val summary = JSONObject(File(capture.directory, "manifest.json").readText()).getJSONObject("summary")
            categories.forEach { onCategoryResult(it, "${summary.getString(it.name)} · Gathered; saving pending") }
            report("Writing backup file")
            val saveCoroutine = currentCoroutineContext()
            // Set only by saveNewInFolder. When present, it switches the output, the verification
            // input and the error wording.
            var createdDocument: BackupCreatedDocument? = null
            try {
                if (createNew) {
                    // The name carries the current time in milliseconds, so each save to a folder
                    // makes a new document.
                    createdDocument = BackupCreatedDocument.create(
                        app,
                        destination,
                        "obvoTo-${System.currentTimeMillis()}.obvoto"
                    ) { saveCoroutine.ensureActive() }
                }
                // Verification reads back this uri: the new document when one was created,
                // otherwise the destination itself.
                val outputUri = createdDocument?.uri ?: destination

                // Writes the staged files as a ZIP archive, then reads the saved file back and compares the manifests.
                suspend fun writeAndVerify(destinationOutput: OutputStream?): String {
                    // A null stream fails with the message below. Closing the ZipOutputStream
                    // finishes the archive, which must happen before the read-back.
                    destinationOutput.use { output ->
                        ZipOutputStream(requireNotNull(output) { "Cannot write this location" }).use { zip ->
                            // The reference index and its side files are not part of the archive.
                            capture.directory.walkTopDown().filter {
                                it.isFile &&
                                    it.name != "reference-index.db" &&
                                    !it.name.startsWith("reference-index.db-")
                            }.forEach { file ->
                                val entry = file.relativeTo(capture.directory).invariantSeparatorsPath
                                // Entry names are paths relative to the staging directory with
                                // forward slashes, the same form as the manifest's checksum keys.
                                zip.putNextEntry(ZipEntry(entry))
                                file.inputStream().use { input -> BackupIO.copy(input, zip) { saveCoroutine.ensureActive() } }
                                zip.closeEntry()
                            }
                        }
                    }
                    report("Checking saved backup")
                    // The read-back runs every stageDocument check: entry names, duplicates,
                    // sizes, manifest format and every checksum.
                    val verifiedCapture = try {
                        stageDocument(outputUri, createdDocument)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        categories.forEach { onCategoryResult(it, "Saved; verification failed") }
                        throw IllegalStateException("Backup verification failed. Do not rely on this export for recovery. An incomplete file may remain at the selected location; review it and save a new backup. ${error.message.orEmpty()}", error)
                    }
                    try {
                        // The two manifest texts are compared whole, so checksums, summary,
                        // categories and creation time must all match.
                        val savedHash = File(capture.directory, "manifest.json").readText()
                        val verifiedHash = File(verifiedCapture.directory, "manifest.json").readText()
                        if (savedHash != verifiedHash) throw IllegalStateException("Saved backup does not match the gathered data")
                        val savedSummary = JSONObject(savedHash).getJSONObject("summary")
                        categories.forEach { onCategoryResult(it, "${savedSummary.getString(it.name)} · Saved and verified") }
                    } finally {
                        // The read-back copy is deleted whether or not the comparison passes.
                        verifiedCapture.discard()
                    }
                    // verified() is reached only after both the read-back and the manifest
                    // comparison pass.
                    createdDocument?.verified()
                    return "Backup saved and verified. All selected options passed the saved-file checksum check."
                }

                when {
                    // There are three destinations: a newly created document, a file uri written
                    // by path, or an existing document opened through BackupDocumentExport with
                    // the write-truncate mode.
                    createdDocument != null -> {
                        // Checked before opening, so a cancelled save does not start writing into
                        // the new document.
                        saveCoroutine.ensureActive()
                        writeAndVerify(createdDocument.openOutput())
                    }
                    // A file uri with no path fails before anything is written.
                    destination.scheme == ContentResolver.SCHEME_FILE -> {
                        val path = destination.path ?: throw IllegalArgumentException("Required value was null.")
                        BackupIO.createOutput(File(path)) { saveCoroutine.ensureActive() }.use { writeAndVerify(it) }
                    }
                    else -> writeAndVerify(
                        BackupDocumentExport.openEmptyDocument(
                            { app.contentResolver.openInputStream(destination) },
                            { app.contentResolver.openOutputStream(destination, "wt") },
                            { saveCoroutine.ensureActive() }
                        )
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures after a document was created name its uri in an IOException. Without a
                // created document, the original error is rethrown as it is.
                throw createdDocument?.let {
                    IOException("Backup not verified. An incomplete file may remain in the chosen folder (${it.uri}). Keep your previous backup and save a new one. ${error.message.orEmpty()}", error)
                } ?: error
            } finally {
                // Once writing starts, the capture, including a prepared one passed in, is deleted
                // on success, failure and cancellation alike, so a prepared Staged serves only one
                // save.
                capture.discard()
            }
        }
    }

    // The public entry point: it takes the admission lease and moves to the IO dispatcher.
    // restoreAdmitted calls it while already holding the lease.
    suspend fun capture(categories: Set<Category>, reportCategories: Boolean = false): Staged = withAdmission {
        withContext(Dispatchers.IO) {
            captureAdmitted(categories, reportCategories)
        }
    }

    internal suspend fun captureAdmitted(
        categories: Set<Category>,
        reportCategories: Boolean
    ): Staged {
        // Any throwable below deletes this directory before it is rethrown, so a failed capture
        // leaves no staging files.
        val dir = directory()
        try {
        val summary = JSONObject()
        val preferences = JSONObject()
        // Only files mapped to selected categories are read. Every key is exported except the
        // forbidden Settings keys, and auto_organize rules are filtered to basic rules first.
        preferenceFiles.filterKeys { it in categories }.values.flatten().forEach { name ->
            preferences.put(name, JSONObject().apply {
                prefs(name).all.forEach { (key, value) ->
                    if (name != "Settings" || key !in forbiddenSettings) {
                        put(key, encodeValue(if (name == "auto_organize" && key == "rules") basicOrganizerRules(value.toString()) else value))
                    }
                }
            })
        }
        // AlbumMetadataBackup adds its entries to the same preferences object before it is
        // written, so they end up in preferences.json.
        AlbumMetadataBackup.export(app, preferences, Category.FAVORITES in categories, Category.PINS in categories)
        writeBackupText(File(dir, "preferences.json"), preferences.toString())

        // The SETTINGS summary counts exported keys across all of its files; a file with no keys
        // counts 0.
        if (Category.SETTINGS in categories) gathered(summary, reportCategories, Category.SETTINGS, "${preferenceFiles.getValue(Category.SETTINGS).sumOf { preferences.optJSONObject(it)?.length() ?: 0 }} preferences")
        if (Category.PINS in categories) gathered(summary, reportCategories, Category.PINS, "${arrayCount(preferences, "ordered_pins", "media")} media pins · ${arrayCount(preferences, "ordered_pins", "albums")} album pins")
        if (Category.STARS in categories) gathered(summary, reportCategories, Category.STARS, "${arrayCount(preferences, "viewer_saved_splits", "entries")} Starred pairs")
        if (Category.AUTOMATION in categories) gathered(summary, reportCategories, Category.AUTOMATION, "${arrayCount(preferences, "auto_organize", "rules")} rules")

        // Favorites are exported only when selected. Their list is also fed into media.jsonl
        // below, so each exported favorite also appears among the references.
        val favorites = if (Category.FAVORITES in categories) db.favoriteDAO.all().also { favorites ->
            val context = coroutineContext
            // One favorite per line, using the media encoding that also carries favorite time and
            // collection.
            BackupIO.output(File(dir, "favorites.jsonl")) { context.ensureActive() }.bufferedWriter().use { out -> favorites.forEach { out.appendLine(media(it).toString()) } }
            val collections = db.favoriteCollectionDAO.all()
            writeBackupText(
                File(dir, "collections.json"),
                JSONArray(
                    collections.map {
                        JSONObject()
                            .put("id", it.id)
                            .put("name", it.name)
                            .put("normalizedName", it.normalizedName)
                            .put("createdAt", it.createdAt)
                            .put("collapsed", it.collapsed)
                            .put("sortOrder", it.sortOrder)
                    }
                ).toString()
            )
            // Reads value as a JSON array, the form encodeValue gives a string set, whereas
            // arrayCount parses a string value that holds array text.
            val album = preferences.optJSONObject("album_favorites")?.optJSONObject("keys")?.optJSONArray("value")?.length() ?: 0
            gathered(summary, reportCategories, Category.FAVORITES, "${favorites.size} media favorites · $album album favorites · ${collections.size} collections")
        } else emptyList()

        report("Gathering media references")
        // media.jsonl is written for every capture, whatever the categories, because Resolver
        // builds its reference index from it.
        val mediaFile = File(dir, "media.jsonl")
        val context = coroutineContext
        BackupIO.output(mediaFile) { context.ensureActive() }.bufferedWriter().use { out ->
            (catalog() + favorites).forEach { out.appendLine(media(it).toString()) }
            // Pins are stored as uri strings. Each is looked up in the media store but keeps the
            // saved uri on its record, and pins that cannot be read are left out.
            if (Category.PINS in categories) PinStore.media(app).forEach { path ->
                fromUri(Uri.parse(path))?.copy(uri = Uri.parse(path))?.let { out.appendLine(media(it).toString()) }
            }
            SplitViewBookmarks.load(app).forEach { entry -> listOf(entry.left, entry.right).forEach { out.appendLine(media(it).toString()) } }
            // Hidden and excluded entries are numeric media ids. Non-numeric ones are skipped, and
            // the rest are looked up in the external files collection.
            listOf("HiddenMediaIds", "ExcludedMediaIds").forEach { key ->
                prefs("Settings").getStringSet(key, emptySet()).orEmpty().forEach { item ->
                    item.toLongOrNull()?.let { id ->
                        fromUri(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id))?.let { out.appendLine(media(it).toString()) }
                    }
                }
            }
        }
        if (Category.DUPLICATES in categories) {
            // Scan history and activity come from separate databases, each exported in its own
            // transaction, and their row counts feed the summary.
            val scans = exportRows(File(dir, "scans.jsonl"), DuplicateScanHistory.backupDatabase(app), listOf("scans", "files", "dismissed"), if (reportCategories) Category.DUPLICATES else null)
            val activity = exportRows(File(dir, "duplicate-activity.jsonl"), DuplicateActivityHistory.backupDatabase(app), listOf("events"), if (reportCategories) Category.DUPLICATES else null)
            gathered(summary, reportCategories, Category.DUPLICATES, "${scans.getValue("scans")} scans · ${scans.getValue("files")} file records · ${activity.getValue("events")} history entries")
        }
        if (Category.FINGERPRINTS in categories) {
            val counts = exportRows(File(dir, "fingerprints.jsonl"), DuplicateFingerprintCache.get(app).readableDatabase, listOf("prints"), if (reportCategories) Category.FINGERPRINTS else null)
            gathered(summary, reportCategories, Category.FINGERPRINTS, "${counts.getValue("prints")} fingerprints")
        }

        // Tool categories are those with an entry in ToolBackup.kinds. Each gets its summary text
        // from ToolBackup.capture.
        ToolBackup.kinds.keys.filter { it in categories }.forEach { category -> report("Gathering ${category.title}"); gathered(summary, reportCategories, category, ToolBackup.capture(app, dir, category, tools())) }

        // The file list is taken before the manifest exists, so the manifest never lists a
        // checksum for itself.
        val files = dir.walkTopDown().filter { it.isFile }.toList()
        // This limit counts files before manifest.json is written. stageDocument allows one more
        // entry, which the manifest takes.
        require(files.size <= 50031) { "Backup contains too many files" }
        // The combined size of all files is passed to BackupFilePolicy under the media.jsonl name
        // before the per-file checks.
        BackupFilePolicy.validate("media.jsonl", files.sumOf(File::length))
        val checksums = JSONObject()
        files.forEach { file ->
            val name = file.relativeTo(dir).invariantSeparatorsPath
            BackupFilePolicy.validate(name, file.length())
            // Metadata JSON files have a tighter size limit than other backup files.
            if (name.endsWith(".json")) require(file.length() <= MANIFEST_MAX_BYTES) { "Backup metadata is too large" }
            // Checksum keys are relative paths with forward slashes, matching the entry names that
            // saveAdmitted writes.
            checksums.put(name, digest(file))
        }
        val created = System.currentTimeMillis()
        // Version 2 is written, and stageDocument accepts versions 1 and 2.
        writeBackupText(File(dir, "manifest.json"), JSONObject()
            .put("format", "obvoTo.settings")
            .put("version", 2)
            .put("created", created)
            .put("source", app.packageName)
            .put("categories", JSONArray(categories.map(Category::name)))
            .put("checksums", checksums).put("summary", summary).toString())
        // Re-measures the whole directory, manifest included, and validates the total under the
        // manifest's name.
        val manifestSize = dir.walkTopDown().filter(File::isFile).sumOf(File::length)
        BackupFilePolicy.validate("manifest.json", manifestSize)
        return Staged(dir, categories, created)
        } catch (t: Throwable) { dir.deleteRecursively(); throw t }
    }

    // Records a gathered category in the capture summary and optionally reports it.
    private fun gathered(summary: JSONObject, reportCategories: Boolean, category: Category, detail: String) {
        // The summary entry is always recorded. The listener hears of it only when
        // reportCategories is set, which prepare and save do and the rollback capture in a restore
        // does not.
        summary.put(category.name, detail)
        if (reportCategories) {
            onCategoryResult(category, "$detail \u00b7 Gathered; saving pending")
        }
    }

    // Counts the entries of a JSON array stored as a string preference value.
    private fun arrayCount(preferences: JSONObject, name: String, key: String): Int =
        JSONArray(preferences.optJSONObject(name)?.optJSONObject(key)?.optString("value", "[]") ?: "[]").length()

    // Extracts an archive chosen by the user, opening the uri through the content resolver.
    suspend fun stage(uri: Uri): Staged = stageDocument(uri)

    private suspend fun stageDocument(uri: Uri, created: BackupCreatedDocument? = null): Staged =
        withContext(Dispatchers.IO) {
            // Extraction goes into a fresh directory, which is deleted on any failure,
            // cancellation included.
            val dir = directory()
            try {
                report("Opening backup")
                var total = 0L
                val seen = HashSet<String>()
                // A created document supplies its own verification stream. Otherwise the uri is
                // opened, and a null stream fails requireNotNull.
                val stream = created?.openVerification() ?: app.contentResolver.openInputStream(uri)
                requireNotNull(stream)
                ZipInputStream(stream).use { zip ->
                    while (true) {
                        ensureActive()
                        val entry = zip.nextEntry ?: break
                        // Each entry name goes through BackupFilePolicy, with a size of 0, before
                        // any file is created from it.
                        BackupFilePolicy.validate(entry.name, 0L)
                        // A name seen twice fails, so a later entry cannot overwrite a file
                        // already extracted.
                        require(seen.add(entry.name)) { "Duplicate backup entry" }
                        require(seen.size <= 50032) { "Backup contains too many files" }
                        var written = 0L
                        val file = File(dir, entry.name)
                        file.parentFile!!.mkdirs()
                        FileOutputStream(file).use { out ->
                            val buffer = ByteArray(32768)
                            while (true) {
                                ensureActive()
                                val read = zip.read(buffer)
                                if (read < 0) break
                                // Free space is checked before every chunk is written.
                                BackupStagingSpace.requireAvailable(dir.usableSpace, read)
                                total += read
                                written += read
                                // total is the running size of all entries so far, so the policy
                                // sees the archive's cumulative extracted size, not just this
                                // entry's.
                                BackupFilePolicy.validate(entry.name, total)
                                // Metadata files are read fully into memory, so they are size-limited.
                                require(!entry.name.endsWith(".json") || written <= 8388608L) {
                                    "Backup metadata is too large"
                                }
                                out.write(buffer, 0, read)
                            }
                        }
                        zip.closeEntry()
                    }
                }
                // A missing manifest fails here with the file read error.
                val manifest = JSONObject(File(dir, "manifest.json").readText())
                require(manifest.getString("format") == "obvoTo.settings" && manifest.getInt("version") in 1 until 3) {
                    "Unsupported backup version"
                }
                // For example, entries manifest.json, preferences.json and media.jsonl require
                // checksum keys of exactly preferences.json and media.jsonl.
                val checksums = manifest.getJSONObject("checksums")
                // Every extracted file except the manifest must have a checksum, and nothing more.
                require(checksums.keys().asSequence().toSet() == seen - "manifest.json") {
                    "Backup contents do not match manifest"
                }
                val names = checksums.keys().asSequence().toList()
                report("Verifying backup", 0L, names.size.toLong())
                // Each extracted file is hashed again and compared with its manifest value.
                names.forEachIndexed { index, name ->
                    require(digest(File(dir, name)) == checksums.getString(name)) { "Backup checksum failed" }
                    report("Verifying backup", index + 1L, names.size.toLong())
                }
                val categories = manifest.getJSONArray("categories")
                // An unknown category name throws from valueOf, which fails the stage.
                val chosen = (0 until categories.length()).map { Category.valueOf(categories.getString(it)) }.toSet()
                Staged(dir, chosen, manifest.getLong("created"))
            } catch (e: Throwable) {
                dir.deleteRecursively()
                throw e
            }
        }

    // Delegates JSON-lines reading to BackupRecords, without the progress reporting that
    // trackedRecords does.
    fun records(file: File): Sequence<JSONObject> = BackupRecords.read(file)

    // True once a restore has published its recovery capture.
    fun hasRecovery(): Boolean =
        File(app.filesDir, "settings-restore-recovery/previous/manifest.json").isFile

    // Copies the recovery capture into a fresh cache directory, so discarding the returned Staged
    // never touches the kept copy. Only the categories and created time are read from the copied
    // manifest.
    suspend fun recovery(): Staged = withContext(Dispatchers.IO) {
        val source = File(app.filesDir, "settings-restore-recovery/previous")
        require(source.isDirectory) { "No recovery backup available" }
        val root = File(app.cacheDir, "settings-backup")
        root.mkdirs()
        val dir = File(root, UUID.randomUUID().toString())
        val context = coroutineContext
        try {
            BackupIO.copyTree(source, dir, { context.ensureActive() })
            val manifest = JSONObject(File(dir, "manifest.json").readText())
            val categories = manifest.getJSONArray("categories")
            val chosen = (0 until categories.length()).map { Category.valueOf(categories.getString(it)) }.toSet()
            val created = manifest.getLong("created")
            Staged(dir, chosen, created)
        } catch (error: Throwable) {
            dir.deleteRecursively()
            throw error
        }
    }

    // fromUri reads the cursor by position, so its indices follow this order: 0 id, 1 display
    // name, 2 data path, 3 size, 4 media type, 5 mime type, 6 date modified, 7 duration, 8 date
    // added.
    private val mediaProjection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
        MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_MODIFIED,
        MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.DATE_ADDED)
    // Any exception, a null cursor or an empty result gives null.
    private fun fromUri(uri: Uri) = runCatching {
        app.contentResolver.query(uri, mediaProjection, null, null, null)?.use { c ->
            if (!c.moveToFirst()) null else {
                val id=c.getLong(0); val type=c.getInt(4); val collection=when(type){
                    // Images and videos get a uri in their own collection; other types use the
                    // external files collection.
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO->CursorUtils.getMediaContentUri(type)
                    else->MediaStore.Files.getContentUri("external")}
                // The parent directory of the data path and its last segment fill the two
                // arguments after the display name.
                val data=c.getString(2)?.let{File(it).parent}
                MediaItemObj(id,ContentUris.withAppendedId(collection,id),c.getString(1),data?.substringAfterLast('/'),data,c.getLong(3),type,c.getString(5),c.getLong(7),c.getLong(8),c.getLong(6))
            }
        }
    }.getOrNull()

    // Builds a read-only report for the selected categories. Opening a Resolver builds or reuses
    // resolution.sqlite inside the staged directory.
    suspend fun preview(staged: Staged, categories: Set<Category>) = withContext(Dispatchers.IO) {
        Resolver(staged).use { r ->
            val lines = ArrayList<String>()
            if (Category.FAVORITES in categories) {
                // Matches are counted per saved entry, while paths holds distinct current uris, so
                // two entries resolving to one file give 2 matches and 1 unique file.
                var match = 0; var unmatched = 0; val paths = HashSet<String>()
                trackedRecords(File(staged.directory, "favorites.jsonl"), "Checking favorites").forEach {
                    val item = r.resolve(decode(it))
                    if (item == null) unmatched++
                    else { match++; paths += item.uri.toString() }
                }
                lines += "Favorites: $match matched · $unmatched unavailable\n${paths.size} unique matched files · ${match + unmatched} saved entries"
            }
            val prefs = JSONObject(File(staged.directory, "preferences.json").readText())
            if (Category.PINS in categories) {
                // Pins are a JSON array string stored under value; a missing file entry or key
                // counts as an empty list.
                val array = JSONArray(prefs.optJSONObject("ordered_pins")?.optJSONObject("media")?.optString("value", "[]") ?: "[]")
                var match = 0
                report("Checking pins", 0L, array.length().toLong())
                for (i in 0 until array.length()) { if (r.byUri(array.getString(i)) != null) match++; report("Checking pins", (i + 1).toLong(), array.length().toLong()) }
                lines += "Pinned media: $match matched · ${array.length() - match} unavailable"
            }
            if (Category.STARS in categories) {
                val array = JSONArray(prefs.optJSONObject("viewer_saved_splits")?.optJSONObject("entries")?.optString("value", "[]") ?: "[]")
                var match = 0
                report("Checking Starred", 0L, array.length().toLong())
                for (i in 0 until array.length()) {
                    // A pair counts as matched only when both sides resolve.
                    val p = array.getJSONObject(i); if (r.resolve(decode(p.getJSONObject("left"))) != null && r.resolve(decode(p.getJSONObject("right"))) != null) match++
                    report("Checking Starred", (i + 1).toLong(), array.length().toLong())
                }
                lines += "Starred splits: $match matched · ${array.length() - match} unavailable"
            }
            if (Category.DUPLICATES in categories) {
                var scans=0; var files=0
                trackedRecords(File(staged.directory, "scans.jsonl"), "Counting saved scan records").forEach {
                    // Only scans and files rows are counted; dismissed rows are ignored.
                    when(it.getString("table")){"scans"->scans++;"files"->files++}
                }
                lines += "Saved scans: $scans · $files file records. File availability is checked during restore."
            }
            if (Category.FINGERPRINTS in categories) lines += "Fingerprint cache: ${Formatter.formatFileSize(app, File(staged.directory, "fingerprints.jsonl").length())}. Only unchanged file revisions are reused."
            // Tool categories show the summary recorded at capture, or nothing when the entry is
            // missing.
            for (category in ToolBackup.kinds.keys.filter { it in categories }) lines += "${category.title}: ${JSONObject(File(staged.directory, "manifest.json").readText()).optJSONObject("summary")?.optString(category.name) ?: ""}"
            lines += "Categories: ${categories.joinToString { it.title }}"
            lines += "Merge keeps existing tool records, favorites, pins and collections; selected settings are applied from the backup. Replace replaces only selected categories."
            lines += "Auto-organize will remain off until reviewed. Folder permissions must be granted in this app."
            lines.joinToString("\n\n")
        }
    }

    // Counts, for favorites and Starred media, why each saved reference does or does not resolve,
    // without changing any data. Reasons are listed in the order they are first seen.
    suspend fun auditReferences(staged: Staged, categories: Set<Category>): String = withContext(Dispatchers.IO) {
        Resolver(staged).use { resolver ->
            val counts = linkedMapOf<String, Int>()
            fun count(reason: String) { counts[reason] = (counts[reason] ?: 0) + 1 }

            // Classifies why a saved media reference does or does not resolve on this device.
            fun inspect(old: MediaItemObj) {
                // The tests run in order: resolver match, the saved uri opened directly, the saved
                // path, then a name-and-size search of the media store. The first that applies
                // decides the reason.
                if (resolver.resolve(old) != null) {
                    count("Matched saved location")
                    return
                }
                val saved = old.folderPath?.let { File(it, old.nameRaw ?: old.name) }
                val direct = old.uri?.let { fromUri(it) }
                val directFile = direct?.folderPath?.let { File(it, direct.nameRaw ?: direct.name) }
                // The direct link counts only when its own file exists with the size the media
                // store reports for it.
                if (direct != null && directFile?.isFile == true && directFile.length() == direct.size) {
                    count(
                        if (direct.nameRaw == old.nameRaw && direct.size == old.size && direct.mediaType == old.mediaType) "Saved link works; location lookup did not match"
                        else "Saved link has a different name, size or media type"
                    )
                    return
                }
                if (saved?.isFile == true) {
                    count(
                        if (saved.length() == old.size) "Saved path exists with the same size, but was not matched"
                        else "File at saved path has a different size"
                    )
                    return
                }
                try {
                    var candidates = 0
                    if (!old.nameRaw.isNullOrBlank()) {
                        // Searches the external files collection by display name and exact size,
                        // then confirms that each path exists with that size. An entry without a
                        // name skips the search and reports 0 candidates.
                        app.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE),
                            "${MediaStore.MediaColumns.DISPLAY_NAME}=? AND ${MediaStore.MediaColumns.SIZE}=?", arrayOf(old.nameRaw, old.size.toString()), null)
                            ?.use { c ->
                                // Stops after two matches; more only means "multiple".
                                while (c.moveToNext() && candidates < 2) {
                                    val path = c.getString(0)
                                    if (path != null && File(path).isFile && File(path).length() == old.size) candidates++
                                }
                            }
                    }
                    count(
                        when (candidates) {
                            0 -> "Saved path and link not found or inaccessible"
                            1 -> "One file with the same name and size exists elsewhere (identity unverified)"
                            else -> "Multiple files have the same name and size (identity unverified)"
                        }
                    )
                } catch (e: SecurityException) {
                    // Permission failures are counted separately from other lookup errors.
                    count("Permission denied while checking possible locations")
                } catch (e: Exception) {
                    count("Media index lookup failed")
                }
            }
            if (Category.FAVORITES in categories) trackedRecords(File(staged.directory, "favorites.jsonl"), "Checking unavailable favorites").forEach { inspect(decode(it)) }
            if (Category.STARS in categories) {
                val entries = JSONObject(File(staged.directory, "preferences.json").readText()).optJSONObject("viewer_saved_splits")?.optJSONObject("entries")?.optString("value", "[]") ?: "[]"
                // Each split has two media sides, so progress runs to twice the split count.
                val splits = JSONArray(entries); val total = splits.length().toLong() * 2L
                report("Checking Starred media", 0L, total)
                for (index in 0 until splits.length()) listOf("left", "right").forEachIndexed { itemIndex, side -> inspect(decode(splits.getJSONObject(index).getJSONObject(side))); report("Checking Starred media", index * 2L + itemIndex + 1L, total) }
            }
            // counts stays empty when neither favorites nor Starred is selected, or when the
            // selected ones hold no entries.
            val details = if (counts.isEmpty()) "No favorites or Starred selected." else counts.entries.joinToString("\n\n") { "${it.key}: ${it.value}" }
            "Favorites and Starred media references checked on this device. No data was changed.\n\n$details\n\nA same-name/size candidate is not proof of identity and is not imported automatically."
        }
    }

    // Runs under the admission lease, and the recovery capture inside it reuses that lease.
    suspend fun restore(staged: Staged, categories: Set<Category>, replace: Boolean): String = withAdmission { restoreAdmitted(staged, categories, replace) }

    // Checks that a restore may start, saves a recovery copy, applies the staged backup
    // and falls back to the previous data when that fails.
    private suspend fun restoreAdmitted(
        staged: Staged,
        categories: Set<Category>,
        replace: Boolean
    ): String {
        // Checks run before any data changes, in this order: open tool editors, tool data
        // validation, active sync, category selection, duplicate scans, then transfer progress.
        if (categories.any { ToolBackup.kinds.containsKey(it) } && ToolSyncData.hasOpenEditors)
            throw IllegalStateException("Close Notes and To-do editors before restoring tools")
        ToolBackup.validate(app, staged.directory, categories)
        if (DeviceSync.isTransferring || SyncRunQueue.active)
            throw IllegalStateException("Finish or stop sync before restoring")
        // The selection must be non-empty and fully present in the staged backup.
        require(categories.isNotEmpty() && staged.categories.containsAll(categories)) {
            "Select valid backup categories"
        }
        // Scan sessions are read on the main thread. A context that is not App counts as idle,
        // which skips the scan check.
        val idle = withContext(Dispatchers.Main) {
            app.applicationContext !is App ||
                !DuplicateScanSession.hasWork() &&
                DuplicateScanSession.all().all { it.finished && it.model.state.value?.busy != true }
        }
        if (!idle) throw IllegalStateException("Finish or cancel running, paused, and queued scans before restoring")
        if (app.applicationContext is App && TransferProgress.state.value?.done == false)
            throw IllegalStateException("Close transfer progress before restoring")
        return withContext(Dispatchers.IO) {
            val context = coroutineContext
            report("Saving recovery backup")
            // Kept aside so that, after a failed restore involving tools, this value is put back
            // once the rollback has run.
            val previousProfiles = prefs("gallery_profiles").getString("profiles", null)
            // Selecting either FAVORITES or PINS captures both for rollback.
            val rollbackCategories = if (
                Category.FAVORITES !in categories && Category.PINS !in categories
            ) categories else categories + setOf(Category.FAVORITES, Category.PINS)
            // Runs without category reporting, so gathering the rollback sends no category lines.
            val rollback = capture(rollbackCategories)
            try {
                val recovery = File(app.filesDir, "settings-restore-recovery").apply { mkdirs() }
                // Publishing goes in this order: copy to pending, move previous to older, move
                // pending to previous, then delete older. If moving pending fails, older is moved
                // back so the prior recovery survives.
                val pending = File(recovery, "pending-${UUID.randomUUID()}")
                try {
                    BackupIO.copyTree(rollback.directory, pending, { context.ensureActive() })
                    val previous = File(recovery, "previous")
                    val older = File(recovery, "older").also { it.deleteRecursively() }
                    if (previous.exists() && !previous.renameTo(older))
                        throw IllegalStateException("Could not retain the previous recovery backup")
                    if (!pending.renameTo(previous)) {
                        if (older.exists() && !older.renameTo(previous))
                            throw IllegalStateException("Could not recover the previous backup")
                        throw IllegalStateException("Could not publish recovery backup")
                    }
                    older.deleteRecursively()
                } finally {
                    // After a successful rename pending no longer exists, so this only removes
                    // partial copies.
                    pending.deleteRecursively()
                }
            } catch (t: Throwable) {
                // If the recovery copy cannot be published, the restore stops before any data is
                // changed.
                rollback.discard()
                throw t
            }
            // runCatching also catches cancellation, so a cancelled apply still leads to rollback.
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
                // The rollback applies the captured state in replace mode with remapping off, and
                // NonCancellable lets it finish after a cancellation. Its own error is attached to
                // the original failure, which is always the one thrown.
                runCatching { withContext(NonCancellable + Dispatchers.IO) {
                    apply(rollback, rollbackCategories, replace = true, rollback = true)
                } }.onFailure(failure::addSuppressed)
                // Only restores involving tools put the saved profiles value back, removing the
                // key when none existed before.
                if (categories.any { ToolBackup.kinds.containsKey(it) }) {
                    prefs("gallery_profiles").edit().apply {
                        if (previousProfiles == null) remove("profiles")
                        else putString("profiles", previousProfiles)
                    }.commit()
                }
            } finally {
                // The rollback staging copy is deleted either way; the published recovery copy
                // under filesDir remains.
                rollback.discard()
            }
            throw failure
        }
    }

    // With rollback true, media ids and uris in preferences and scan data are kept as saved, while
    // fingerprints are still resolved. Otherwise each reference is remapped through the Resolver,
    // the local resolve uses only the saved uri, and unresolved entries are skipped.
    internal suspend fun apply(staged: Staged, categories: Set<Category>, replace: Boolean, rollback: Boolean): String =
        Resolver(staged).use { resolver ->
            fun resolve(item: MediaItemObj): MediaItemObj? =
                if (rollback) item else item.uri?.let { resolver.byUri(it.toString()) }
            val favoriteChanges = HashMap<String, String>()
            // Favorites and collections are restored inside one Room transaction.
            if (Category.FAVORITES in categories) db.withTransaction {
                restoreFavorites(replace, staged, favoriteChanges, rollback, resolver)
            }
            report("Restoring settings, pins and Starred")
            val root = JSONObject(File(staged.directory, "preferences.json").readText())
            // duplicate_done and duplicate_seen are left to restoreDuplicates, which rewrites
            // their scan-id keys.
            val groups = preferenceFiles.filterKeys { it in categories }.values.flatten()
                .filterNot { it == "duplicate_done" || it == "duplicate_seen" }
            // Identity of a split when merging: left uri, right uri and the stacked flag; the
            // fraction is ignored.
            fun JSONObject.fingerprint() =
                "${getJSONObject("left").getString("uri")}|${getJSONObject("right").getString("uri")}|${getBoolean("stacked")}"
            groups.forEach { filename ->
                val source = root.optJSONObject(filename) ?: return@forEach
                val target = prefs(filename); val editor = target.edit()
                // Replace clears every existing key except the forbidden Settings keys,
                // album_favorites keys and ordered_pins albums, which this loop never writes
                // either.
                if (replace) target.all.keys.filterNot {
                    (filename == "Settings" && it in forbiddenSettings) ||
                        (filename == "album_favorites" && it == "keys") ||
                        (filename == "ordered_pins" && it == "albums")
                }.forEach(editor::remove)
                source.keys().forEach { sourceKey ->
                    if (filename == "album_favorites" && sourceKey == "keys") return@forEach
                    if (filename == "ordered_pins" && sourceKey == "albums") return@forEach
                    if (filename == "Settings" && sourceKey in forbiddenSettings) return@forEach
                    var key = sourceKey
                    val entry = source.getJSONObject(key)
                    var value = entry.get("value")
                    // Keys such as VideoAbLoop_42 carry a media id. Outside rollback, 42 becomes
                    // the id the resolver maps it to, and the entry is dropped when the id is not
                    // numeric or does not resolve.
                    if (filename == "Settings" && key.startsWith("VideoAbLoop_")) {
                        val oldId = key.removePrefix("VideoAbLoop_").toLongOrNull() ?: return@forEach
                        key = "VideoAbLoop_${if (rollback) oldId else resolver.byId(oldId)?.id ?: return@forEach}"
                    }
                    // Resume keys are hashes of saved uris. byResume finds the saved record by
                    // that hash, and the key becomes the hash of the current uri; unresolved
                    // entries are dropped.
                    if (filename == "video_resume_positions" && !rollback) {
                        key = hash(resolver.byResume(sourceKey)?.uri?.toString() ?: return@forEach)
                    }
                    // Hidden and excluded ids are remapped one by one, and ids that do not resolve
                    // leave the set.
                    if (filename == "Settings" && sourceKey in setOf("HiddenMediaIds", "ExcludedMediaIds")) {
                        val array = value as JSONArray
                        value = JSONArray((0 until array.length()).mapNotNull {
                            array.getString(it).toLongOrNull()
                                ?.let { oldId -> if (rollback) oldId else resolver.byId(oldId)?.id }
                                ?.toString()
                        })
                    }
                    // Pin lists are JSON array strings of uris, and each uri is replaced by the
                    // resolved current uri.
                    if (filename == "ordered_pins" && sourceKey in setOf("media", "media_with_recycled")) {
                        val array = JSONArray(value.toString())
                        value = JSONArray((0 until array.length()).mapNotNull { index ->
                            if (rollback) array.getString(index) else resolver.byUri(array.getString(index))?.uri?.toString()
                        }).toString()
                    }
                    if (filename == "viewer_saved_splits" && sourceKey == "entries") {
                        val source = JSONArray(value.toString())
                        val splits = JSONArray()
                        for (i in 0 until source.length()) {
                            val item = source.getJSONObject(i)
                            // A split is kept only when both sides resolve. Its fraction is
                            // clamped to 0.25–0.75, so a saved 0.9 becomes 0.75.
                            val left = resolve(decode(item.getJSONObject("left"))) ?: continue
                            val right = resolve(decode(item.getJSONObject("right"))) ?: continue
                            splits.put(JSONObject().put("left", media(left)).put("right", media(right))
                                .put("fraction", item.getDouble("fraction").coerceIn(.25, .75))
                                .put("stacked", item.getBoolean("stacked")))
                        }
                        // A merge puts the backup's splits first, then appends existing splits
                        // that are not already present.
                        if (!replace) {
                            val existing = JSONArray(target.getString(key, "[]"))
                            val seen = HashSet<String>()
                            for (i in 0 until splits.length()) seen.add(splits.getJSONObject(i).fingerprint())
                            for (i in 0 until existing.length()) {
                                val item = existing.getJSONObject(i)
                                if (seen.add(item.fingerprint())) splits.put(item)
                            }
                        }
                        value = splits.toString()
                    }
                    // Outside rollback, auto_organize restores only rules and interval_minutes,
                    // and its other keys keep their current values.
                    if (!rollback && filename == "auto_organize" && key != "rules" && key != "interval_minutes") return@forEach
                    if (filename == "auto_organize" && key == "rules") {
                        // Restored rules start disabled unless rolling back.
                        val incoming = JSONArray(value.toString())
                        // Rules are keyed by id, with existing rules loaded first when merging, so
                        // a backup rule with the same id replaces the existing one in its
                        // position. Rules that fail isBasic are dropped from both sides.
                        val saved = LinkedHashMap<String, JSONObject>()
                        if (!replace) {
                            val existing = JSONArray(target.getString(key, "[]"))
                            for (i in 0 until existing.length()) {
                                val item = existing.getJSONObject(i)
                                if (LegacyOrganizerRulePolicy.isBasic(item.optInt("autoMatchLength"), item.optString("autoMatchProfile")))
                                    saved[item.getString("id")] = item
                            }
                        }
                        for (i in 0 until incoming.length()) {
                            val item = incoming.getJSONObject(i); if (!rollback) item.put("enabled", false)
                            if (LegacyOrganizerRulePolicy.isBasic(item.optInt("autoMatchLength"), item.optString("autoMatchProfile")))
                                saved[item.getString("id")] = item
                        }
                        value = JSONArray(saved.values.toList()).toString()
                    }
                    // Created album directories are merged by path, and the backup entry wins on a
                    // shared path.
                    if (filename == "created_albums" && key == "directories" && !replace) {
                        val existing = JSONArray(target.getString(key, "[]"))
                        val incoming = JSONArray(value.toString())
                        val saved = LinkedHashMap<String, JSONObject>()
                        repeat(existing.length()) { saved[existing.getJSONObject(it).getString("path")] = existing.getJSONObject(it) }
                        repeat(incoming.length()) { saved[incoming.getJSONObject(it).getString("path")] = incoming.getJSONObject(it) }
                        value = JSONArray(saved.values.toList()).toString()
                    }
                    // Any other ordered_pins key is merged as a string list, existing first, with
                    // duplicates removed: existing [a, b] and incoming [b, c] give [a, b, c].
                    if (!replace && filename == "ordered_pins") {
                        val existing = JSONArray(target.getString(key, "[]"))
                        val incoming = JSONArray(value.toString())
                        value = JSONArray((List(existing.length()) { existing.getString(it) } +
                            List(incoming.length()) { incoming.getString(it) }).distinct()).toString()
                    }
                    // The saved type tag decides the editor call; a tag outside these fails the
                    // restore with an error.
                    when (entry.getString("type")) {
                        "string" -> editor.putString(key, value.toString())
                        "int" -> editor.putInt(key, (value as Number).toInt())
                        "set" -> {
                            val array = value as JSONArray
                            val items = List(array.length()) { array.getString(it) }.toMutableSet()
                            // When merging, the set is unioned with the current set.
                            if (!replace) items.addAll(target.getStringSet(key, emptySet()) ?: emptySet())
                            editor.putStringSet(key, items)
                        }
                        "long" -> editor.putLong(key, (value as Number).toLong())
                        "boolean" -> editor.putBoolean(key, value as Boolean)
                        "float" -> editor.putFloat(key, (value as Number).toFloat())
                        else -> error("Unsupported preference type")
                    }
                }
                // Each file is committed synchronously, and a failed commit throws, which starts
                // the rollback in restoreAdmitted.
                check(editor.commit()) { "Could not save $filename" }
            }
            // AlbumMetadataBackup restores from the same preferences object after the per-file
            // loop.
            AlbumMetadataBackup.restore(app, root, Category.FAVORITES in categories, Category.PINS in categories, replace)
            if (Category.DUPLICATES in categories) restoreDuplicates(staged, resolver, replace, rollback)
            if (Category.FINGERPRINTS in categories) {
                // Fingerprints are restored in one transaction, and replace empties prints first.
                val cache = DuplicateFingerprintCache.get(app); val writable = cache.writableDatabase
                writable.beginTransaction()
                try {
                    if (replace) writable.delete("prints", null, null)
                    trackedRecords(File(staged.directory, "fingerprints.jsonl"), "Restoring fingerprints").forEach { record ->
                        val value = record.getJSONObject("values"); val oldUri = value.getString("uri")
                        // Saved keys of the form media:<id> are resolved by id, and all others by
                        // uri.
                        val current = if (oldUri.startsWith("media:")) resolver.byId(oldUri.substringAfter(':').toLong())
                            else resolver.byUri(oldUri)
                        // A fingerprint is reused only when the current file's revision equals the
                        // saved one. It is stored under the cache key of the current uri, and a
                        // merge keeps existing rows on conflict.
                        if (current == null || cache.revision(current) != value.getString("revision")) return@forEach
                        writable.insertWithOnConflict("prints", null, ContentValues().apply {
                            put("uri", cache.key(current.uri)); put("revision", value.getString("revision"))
                            put("value", value.getString("value"))
                        }, if (replace) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE)
                    }
                    writable.setTransactionSuccessful()
                } finally { writable.endTransaction() }
            }
            ToolBackup.kinds.keys.filter { it in categories }.forEach {
                report("Restoring ${it.title}")
                ToolBackup.restore(app, staged.directory, it, replace, tools())
            }
            report("Finishing restore")
            // Reschedules auto-organize from the preferences just written.
            AutoOrganizeSchedule.sync(app)
            // Libraries are refreshed on the main thread after all writes.
            withContext(Dispatchers.Main) { finishRestore(categories) }
            // Counts the distinct unavailable references this Resolver met while applying.
            val missing = resolver.missing
            "Restore complete. $missing unavailable media references were skipped. Reopen obvoTo to apply language and layout changes."
        }

    // Restores scan history, its done and seen flags, and the activity log. Saved scan ids are
    // remapped through map, which the flag and activity steps also use.
    private fun restoreDuplicates(staged: Staged, resolver: Resolver, replace: Boolean, rollback: Boolean) {
        // Copies the columns of a saved row into values for an insert.
        fun values(o: JSONObject): ContentValues {
            val content = ContentValues()
            // Values are copied by their JSON type; anything other than null, numbers and booleans
            // is stored as text.
            o.keys().forEach { key ->
                when (val value = o.get(key)) {
                    JSONObject.NULL -> content.putNull(key)
                    is Int -> content.put(key, value)
                    is Long -> content.put(key, value)
                    is Double -> content.put(key, value)
                    is Boolean -> content.put(key, value)
                    else -> content.put(key, value.toString())
                }
            }
            return content
        }

        val db = DuplicateScanHistory.backupDatabase(app)
        val map = HashMap<Long, Long>()
        val created = HashSet<Long>()
        db.beginTransaction()
        try {
            // Replace clears scans and dismissed rows before anything is inserted.
            if (replace) {
                db.delete("scans", null, null)
                db.delete("dismissed", null, null)
            }
            // New scan ids continue from the current maximum, so on an empty table the first new
            // id is 1.
            var id = db.rawQuery("SELECT COALESCE(MAX(id),0) FROM scans", null).use {
                it.moveToFirst(); it.getLong(0)
            }
            // Saved scans with a known diagnostic reuse the existing id; the others get fresh ids.
            trackedRecords(File(staged.directory, "scans.jsonl"), "Preparing saved scans").forEach { row ->
                if (row.getString("table") != "scans") return@forEach
                val old = row.getJSONObject("values").getLong("id")
                val diagnostic = row.getJSONObject("values").getString("diagnostic")
                val existing = db.rawQuery("SELECT id FROM scans WHERE diagnostic=?", arrayOf(diagnostic)).use {
                    if (it.moveToFirst()) it.getLong(0) else null
                }
                // This first pass only assigns ids. For example, with a maximum id of 7, a saved
                // scan 3 whose diagnostic is new maps to 8 and joins created, while a saved scan 5
                // whose diagnostic matches existing scan 2 maps to 2 and is not inserted again.
                map[old] = existing ?: (++id)
                if (existing == null) created += old
            }
            trackedRecords(File(staged.directory, "scans.jsonl"), "Restoring saved scan records").forEach { row ->
                val table = row.getString("table")
                val v = row.getJSONObject("values")
                when (table) {
                    "scans" -> {
                        val old = v.getLong("id")
                        // Scans already present are not inserted again, and their files rows are
                        // skipped below as well.
                        if (old !in created) return@forEach
                        v.put("id", map.getValue(old))
                        // A parent that is missing from the backup or has no mapping becomes NULL.
                        val parent = v.takeIf { !it.isNull("parent_id") }?.getLong("parent_id")?.let(map::get)
                        v.put("parent_id", parent ?: JSONObject.NULL)
                        db.insertOrThrow(table, null, values(v))
                    }
                    "files" -> {
                        val old = v.getLong("scan_id")
                        if (old !in created) return@forEach
                        val item = decode(JSONObject(v.getString("media")))
                        // Files whose media do not resolve are dropped, which can leave a group
                        // with a single member; the updates after this loop handle that case.
                        val mapped = if (rollback) item else resolver.resolve(item)
                        if (mapped == null) return@forEach
                        // The scan id, media id, media record, cache key and print key all move to
                        // the resolved current file.
                        v.put("scan_id", map.getValue(old)); v.put("media_id", mapped.id)
                        v.put("media", media(mapped).toString())
                        v.put("uri", DuplicateFingerprintCache.get(app).key(mapped.uri))
                        if (!v.isNull("print")) {
                            v.put("print", JSONObject(v.getString("print")).put("key", mapped.uri.toString()).toString())
                        }
                        db.insertOrThrow(table, null, values(v))
                    }
                    "dismissed" -> db.insertWithOnConflict(table, null, values(v), SQLiteDatabase.CONFLICT_IGNORE)
                    else -> throw IllegalStateException("Unknown scan table")
                }
            }
            val total = created.size.toLong()
            report("Updating restored scan results", 0L, total)
            created.map { map.getValue(it) }.forEachIndexed { index, new ->
                report("Updating restored scan results", index + 1L, created.size.toLong())
                // Ungroup files left alone in a group, then keep one file in every group without a kept file.
                db.execSQL("UPDATE files SET group_id=NULL,group_pos=NULL,print=NULL,keep=0 WHERE scan_id=? AND group_id IN (SELECT group_id FROM files WHERE scan_id=? AND group_id IS NOT NULL GROUP BY group_id HAVING COUNT(*)<2)", arrayOf(new, new))
                db.execSQL("UPDATE files SET keep=1 WHERE scan_id=? AND n IN (SELECT MIN(n) FROM files WHERE scan_id=? AND group_id IS NOT NULL GROUP BY group_id HAVING MAX(keep)=0)", arrayOf(new, new))
                // COUNT(DISTINCT) ignores NULL group ids, so ungrouped files do not count as a
                // group.
                val groups = db.rawQuery("SELECT COUNT(DISTINCT group_id) FROM files WHERE scan_id=?", arrayOf(new.toString())).use { cursor ->
                    cursor.moveToFirst(); cursor.getInt(0)
                }
                db.rawQuery("SELECT state FROM scans WHERE id=?", arrayOf(new.toString())).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val json = JSONObject(cursor.getString(0))
                        // The scan state's match count and message are rewritten from the
                        // recounted groups.
                        db.execSQL("UPDATE scans SET state=? WHERE id=?", arrayOf<Any>(json.put("matches", groups).put("message", "Saved scan restored \u00b7 $groups likely-match groups").toString(), new))
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        val file = JSONObject(File(staged.directory, "preferences.json").readText())
        // Flags are keyed by scan id. Each old id is rewritten through map, including ids that
        // matched an existing scan, and flags with unmapped or non-numeric keys are dropped.
        for (name in listOf("duplicate_done", "duplicate_seen")) {
            val editor = prefs(name).edit()
            if (replace) editor.clear()
            val saved = file.optJSONObject(name)
            saved?.keys()?.forEach { old ->
                old.toLongOrNull()?.let { map[it] }?.let { editor.putBoolean(it.toString(), saved.getJSONObject(old).getBoolean("value")) }
            }
            check(editor.commit())
        }

        val eventDb = DuplicateActivityHistory.backupDatabase(app)
        eventDb.beginTransaction()
        try {
            // Events get fresh ids, because the saved id is removed before each insert.
            if (replace) eventDb.delete("events", null, null)
            trackedRecords(File(staged.directory, "duplicate-activity.jsonl"), "Restoring duplicate history")
                .forEach { row ->
                    require(row.getString("table") == "events")
                    val v = row.getJSONObject("values"); v.remove("id")
                    if (!rollback) {
                        fun remap(file: JSONObject) {
                            val item = resolver.resolve(decode(JSONObject(file.getString("media")))) ?: return
                            file.put("uri", DuplicateFingerprintCache.get(app).key(item.uri))
                            file.put("media", media(item).toString())
                        }
                        // Details that are not valid JSON are kept unchanged.
                        runCatching { JSONObject(v.getString("details")) }.getOrNull()?.let {
                            if (it.optString("kind") == "pair") { it.optJSONObject("kept")?.let(::remap); it.optJSONObject("deleted")?.let(::remap) }
                            it.optJSONArray("groups")?.let { groups -> for (i in 0 until groups.length()) { val array = groups.getJSONArray(i); for (j in 0 until array.length()) remap(array.getJSONObject(j)) } }
                            // requestId and queue operation ids are rewritten through the same
                            // scan-id map, and a queue id without a mapping stays as saved.
                            val request = it.optLong("requestId"); if (request in map) it.put("requestId", map.getValue(request))
                            it.optJSONArray("queue")?.let { queue -> for (i in 0 until queue.length()) { val op = queue.getJSONObject(i); map[op.optLong("id")]?.let { n -> op.put("id", n) } } }
                            v.put("details", it.toString())
                        }
                    }
                    // An event is skipped when one with the same time, title, summary and details
                    // already exists, so repeated merges do not duplicate history.
                    val exists = eventDb.rawQuery("SELECT 1 FROM events WHERE time=? AND title=? AND summary=? AND details=? LIMIT 1", arrayOf(v.getLong("time").toString(), v.getString("title"), v.getString("summary"), v.getString("details"))).use { it.moveToFirst() }
                    if (!exists) eventDb.insertOrThrow("events", null, values(v))
                }
            eventDb.setTransactionSuccessful()
        } finally { eventDb.endTransaction() }
    }

    // Reloads what reads the restored data, on the main thread once everything is written.
    private fun finishRestore(categories: Set<Category>) = refreshLibraries(categories)

    companion object {
        // Version stamped on resolution.sqlite once its refs table is filled; any other version
        // makes Resolver drop and rebuild the table.
        private const val VALIDATION_SCHEMA = 2
    }


    // A staging directory, the categories it holds and its creation time. discard deletes the
    // directory and everything in it.
    data class Staged(val directory: File, val categories: Set<Category>, val created: Long) {
        fun discard() {
            directory.deleteRecursively()
        }
    }

    // Maps saved media records of a staged backup to the media currently on the device.
    inner class Resolver(private val staged: Staged) : Closeable {
        /**
         * The index lives inside the staged directory, so discard removes it together with the
         * backup.
         */
        private val index = SQLiteDatabase.openOrCreateDatabase(File(staged.directory, "resolution.sqlite"), null)
        /**
         * Normalized keys of references that could not be resolved; its size is missing.
         */
        private val unavailable = HashSet<String>()
        /**
         * Memo of resolve results, nulls included, keyed by uri, folder, name, size and type.
         */
        private val cache = object : LinkedHashMap<String, MediaItemObj?>() {}
        /**
         * Counts uncached resolve calls for the progress line.
         */
        private var checked = 0

        init {
            // A missing or stale version drops refs, and the table and its indexes are then
            // created if they are absent.
            if (index.version != VALIDATION_SCHEMA) index.execSQL("DROP TABLE IF EXISTS refs")
            // Rows are unique per uri and full media record, so identical lines repeated in
            // media.jsonl collapse into one row, while differing records for one uri stay
            // separate.
            index.execSQL("CREATE TABLE IF NOT EXISTS refs(uri TEXT,id INTEGER,resume TEXT,media TEXT,PRIMARY KEY(uri,media))")
            index.execSQL("CREATE INDEX IF NOT EXISTS refs_id ON refs(id)")
            index.execSQL("CREATE INDEX IF NOT EXISTS refs_resume ON refs(resume)")
            if (index.version != VALIDATION_SCHEMA) {
                index.beginTransaction()
                try {
                    // The version is set after all inserts and inside the same transaction, so a
                    // build that throws is redone on the next open.
                    trackedRecords(File(staged.directory, "media.jsonl"), "Preparing media references").forEach { o ->
                        val m = decode(o)
                        index.insertWithOnConflict("refs", null, ContentValues().apply {
                            put("id", m.id)
                            put("uri", m.uri.toString())
                            // resume holds the hash of the saved uri, the same form that video
                            // resume keys use, for byResume.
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

        /**
         * A blank uri returns null without being counted as unavailable.
         */
        fun byUri(uri: String) = if (uri.isBlank()) null else reference("uri", uri)

        fun byResume(key: String) = reference("resume", key)

        // Resume keys are already hashed URIs, so they share the "uri:" prefix.
        private fun missingReference(key: String, value: String) {
            // Uri and resume misses share the form uri:<hash>, so one file missed both by uri and
            // by resume key counts once. Id misses stay separate as id:<value>.
            unavailable += when (key) {
                "uri" -> "uri:${hash(value)}"
                "resume" -> "uri:$value"
                else -> "$key:$value"
            }
        }

        private fun reference(key: String, value: String): MediaItemObj? {
            val matches = linkedMapOf<String, MediaItemObj>()
            // key is placed into the SQL text, so it must be one of the column names id, uri or
            // resume, which are the only values the three lookups pass.
            index.rawQuery("SELECT media FROM refs WHERE $key=?", arrayOf(value)).use { cursor ->
                while (cursor.moveToNext()) resolve(decode(JSONObject(cursor.getString(0))))?.let { matches["${it.uri}"] = it }
            }
            // Candidates are collected per current uri. Exactly one gives a match; several make
            // the reference ambiguous and unavailable.
            if (matches.size == 1) return matches.values.single()
            if (matches.size > 1) { missingReference(key, value); return null }
            // With no uri match, BackupMediaAliases may derive a media id from the uri. Saved
            // records with that id that sameFile accepts are then resolved, and only a single
            // distinct result counts.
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
            // containsKey is used because null results are cached too.
            if (cache.containsKey(cacheKey)) return cache[cacheKey]
            // Free-text progress fires on every 500th uncached check.
            if (++checked % 500 == 0) progress("Checking media · $checked references · ${missing} unavailable")
            var current = atSavedLocation(old)
            // When the saved location fails, other saved records with the same id, name, size and
            // type and an aliased uri are checked at their own locations, and only one distinct
            // match is accepted.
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
            // A success clears an earlier miss for the same uri, so missing counts only references
            // that are still unresolved.
            if (current == null) missingReference("uri", old.uri.toString()) else unavailable -= "uri:${hash(old.uri.toString())}"
            cache[cacheKey] = current
            return current
        }

        // Looks the item up at its saved path in the media store, then checks file and document URIs directly.
        private fun atSavedLocation(old: MediaItemObj): MediaItemObj? {
            // original is used only when folderPath is non-blank.
            val original = File(old.folderPath ?: "", old.nameRaw ?: old.name).absolutePath
            if (!old.folderPath.isNullOrBlank()) {
                val root = Environment.getExternalStorageDirectory().absolutePath
                // Each candidate path must match exactly one media store row by data path and
                // size, and the item read back must keep the saved name and media type.
                BackupMediaPaths.candidates(original, root).forEach { path ->
                    val match = try {
                        app.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.Files.FileColumns._ID), "${MediaStore.MediaColumns.DATA}=? AND ${MediaStore.MediaColumns.SIZE}=?", arrayOf(path, old.size.toString()), null)?.use {
                            if (it.count == 1 && it.moveToFirst()) fromUri(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), it.getLong(0))) else null
                        }
                    } catch (e: SecurityException) {
                        null
                    } catch (e: FileNotFoundException) {
                        null
                    }
                    if (match != null && match.nameRaw == old.nameRaw && match.mediaType == old.mediaType) return match
                }
            }
            // A file uri is accepted when the file exists with the saved size, and the saved
            // record itself is returned.
            if (old.uri?.scheme == "file" && File(old.uri!!.path ?: "").run { isFile && length() == old.size }) return old
            // An external-storage document uri is accepted when the document exists with the saved
            // name and size; any error counts as no match.
            if (old.uri?.authority == "com.android.externalstorage.documents") {
                val d = DocumentFile.fromSingleUri(app, old.uri!!)
                if (runCatching { d != null && d.exists() && d.name == old.nameRaw && d.length() == old.size }.getOrDefault(false)) return old
            }
            return null
        }

        /**
         * Closing releases the index database, and the file stays in the staged directory for
         * later Resolvers.
         */
        override fun close() { index.close() }
        val missing get() = unavailable.size
    }
}
