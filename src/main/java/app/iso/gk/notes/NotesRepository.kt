package app.iso.gk.notes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.SettingsRestoreGate
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the application context is kept, through the helper and the recordings directory; the
 * context passed in is not stored.
 */
class NotesRepository(
    context: Context,
    databaseName: String = "notes.db",
) {
    /**
     * The executor's thread factory sets this to the worker it creates. io compares the caller
     * against it, so an io call made on the worker runs inline instead of queuing behind itself
     * and waiting forever.
     */
    @Volatile private var writerThread: Thread? = null
    private val helper = NotesDatabaseHelper(databaseName, context.applicationContext)
    /**
     * deleteRecording only removes a file whose parent directory resolves canonically to this
     * folder.
     */
    private val recordingsDirectory = File(context.applicationContext.filesDir, "notes-recordings")
    /**
     * One thread runs every queued read and write, so the read-then-write checks and transactions
     * below don't interleave with each other. The daemon flag keeps the thread from holding the
     * process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "obvoto-notes").apply {
            isDaemon = true
            writerThread = this
        }
    }
    /**
     * Unsaved edits from save, one entry per (profile, note id). LinkedHashMap keeps
     * first-insertion order, so drain writes notes in the order they first became dirty. The map
     * is guarded by synchronizing on the map itself.
     */
    private val pending = LinkedHashMap<Pair<String, String>, Pending>()
    /**
     * Set when save schedules drain and cleared only when drain finds the map empty. Both changes
     * happen under the pending lock, so at most one drain loop is queued or running.
     */
    private var writing = false

    companion object {
        /**
         * The per-note attachment cap checked by attach, createWithAttachments and saveRecording.
         * applyToolSnapshot allows three times this many rows per table.
         */
        const val MAX_ATTACHMENTS = 5000

        @Volatile private var instance: NotesRepository? = null
        /**
         * Counts io(true) calls from the moment they pass the writability check until their block
         * returns or throws. It is static so hasPendingWrites can read it even when no repository
         * has been created.
         */
        private val queuedWrites = AtomicInteger()
        /**
         * Double-checked lazy singleton. The volatile read skips the lock once the repository
         * exists, and the second check inside synchronized stops two threads from each building
         * one.
         */
        fun get(c: Context): NotesRepository = instance ?: synchronized(this) {
            instance ?: NotesRepository(c.applicationContext).also { instance = it }
        }

        /**
         * True while any io write is queued or running, or while save edits wait or are being
         * written. An edit that drain has taken out of the map but not yet written still counts,
         * because writing stays true until drain next finds the map empty under the same lock.
         */
        val hasPendingWrites: Boolean
            get() {
                if (queuedWrites.get() > 0) return true
                val repository = instance ?: return false
                return synchronized(repository.pending) {
                    repository.writing || repository.pending.isNotEmpty()
                }
            }

        /**
         * Lists the columns that tool sync exchanges for each table. snapshotRows reads exactly
         * these, and applyToolSnapshot requires every one and rejects any other key. profile and
         * search are not in these lists; on import they are set locally.
         */
        private val TOOL_COLUMNS = mapOf(
            "notes" to listOf("id", "title", "body", "kind", "position", "created", "updated"),
            "attachments" to listOf("note", "id", "uri", "name", "mime", "kind", "path"),
            "todo_items" to listOf("note", "id", "text", "done", "position", "attachment_note"),
            "todo_reminders" to listOf("note", "due"),
            "recordings" to listOf("id", "name", "path", "duration", "created"),
        )
    }

    /**
     * Runs block on the worker and resumes the caller with its value or exception. For writes, the
     * writability check and the increment happen together under the SettingsRestoreGate lock. The
     * check repeats on the worker because the state can change while the task waits in the queue.
     * ownsOperation is read on the caller's thread and passed to onWorker.
     */
    private suspend fun <T> io(write: Boolean = false, block: () -> T): T {
        val authorized = BackupReadOnly.ownsOperation
        if (write) {
            synchronized(SettingsRestoreGate) {
                BackupReadOnly.requireWritable()
                queuedWrites.incrementAndGet()
            }
        }
        val guarded = {
            try {
                BackupReadOnly.onWorker(authorized) {
                    if (write) BackupReadOnly.requireWritable()
                    block()
                }
            } finally {
                // The decrement sits in finally, so a write that throws still stops counting as
                // pending.
                if (write) queuedWrites.decrementAndGet()
            }
        }
        // Already on the worker, for example inside toolSyncSession: run inline, because queuing
        // would wait on the thread that is doing the waiting.
        if (Thread.currentThread() == writerThread) return guarded()
        // Cancelling the coroutine does not remove the queued task. The task still runs, and its
        // resume is ignored.
        return suspendCancellableCoroutine { cont ->
            executor.execute {
                cont.resumeWith(runCatching(guarded))
            }
        }
    }

    /**
     * Keeps the worker for the whole block. runBlocking holds the thread, and every io call the
     * block makes runs inline through the writerThread check, so no other queued work runs between
     * the block's steps.
     */
    suspend fun <T> toolSyncSession(block: suspend () -> T): T = io { runBlocking { block() } }

    suspend fun list(profile: String, query: String = "", kind: String = "note"): List<NoteSummary> = io {
        val search = query.trim().lowercase()
        helper.readableDatabase.rawQuery(
            "SELECT n.id,n.title,CASE WHEN n.kind='todo' THEN (SELECT count(*) FROM todo_items t WHERE t.profile=n.profile AND t.note=n.id AND t.done=1) || ' / ' || (SELECT count(*) FROM todo_items t WHERE t.profile=n.profile AND t.note=n.id) || ' completed' WHEN trim(n.body)='' THEN COALESCE((SELECT a.name FROM attachments a WHERE a.profile=n.profile AND a.note=n.id LIMIT 1),'') ELSE substr(n.body,1,180) END,n.updated " +
                "FROM notes n WHERE n.profile=? AND n.kind=? AND (instr(n.search,?)>0 OR EXISTS(SELECT 1 FROM attachments a WHERE a.profile=n.profile AND a.note=n.id AND instr(a.search,?)>0) OR EXISTS(SELECT 1 FROM todo_items t WHERE t.profile=n.profile AND t.note=n.id AND instr(t.search,?)>0)) " +
                "ORDER BY CASE WHEN n.kind='todo' THEN n.position ELSE 0 END,n.updated DESC,n.id",
            arrayOf(profile, kind, search, search, search),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(NoteSummary(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3))) } }
    }

    /**
     * Returns null when this profile has no note with that id.
     */
    suspend fun get(profile: String, id: String): Note? = io {
        helper.readableDatabase.rawQuery("SELECT title,body,created,updated,kind FROM notes WHERE profile=? AND id=?", arrayOf(profile, id)).use { cursor ->
            if (cursor.moveToFirst()) Note(id, profile, cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getString(4)) else null
        }
    }

    suspend fun create(profile: String, kind: String = "note"): Note = io(true) {
        require(profile.isNotBlank())
        require(kind in setOf("note", "todo"))
        val now = System.currentTimeMillis()
        val note = Note(UUID.randomUUID().toString(), profile, "", "", now, now, kind)
        val database = helper.writableDatabase
        check(database.insertOrThrow("notes", null, note.values().apply {
            put("profile", profile); put("id", note.id); put("created", now)
            put("position", helper.writableDatabase.nextPosition("notes", "profile=? AND kind=?", arrayOf(profile, kind)))
        }) != -1L)
        note
    }

    /**
     * Holds the fields shared by insert and update. search is the lowercase 'title\nbody' text
     * that list matches against. Callers add profile, id, created and position themselves.
     */
    private fun Note.values() = ContentValues().apply {
        put("kind", kind); put("title", title); put("body", body); put("updated", updated); put("search", "$title\n$body".lowercase())
    }

    /**
     * Debounces editor saves. It holds the restore gate and the pending lock together, fails at
     * once while BackupReadOnly is blocked, and otherwise merges the edit into pending and starts
     * drain if none is scheduled. Saves of the same note made before drain reaches it share one
     * deferred, which completes once with the result of writing the latest text.
     */
    fun save(note: Note): CompletableDeferred<Result<Unit>> {
        synchronized(SettingsRestoreGate) {
            synchronized(pending) {
                if (BackupReadOnly.blocked) {
                    return CompletableDeferred<Result<Unit>>().apply {
                        complete(Result.failure(IllegalStateException("Backup or restore is running; changes are locked")))
                    }
                }
                val key = note.profile to note.id
                // Updating the existing entry keeps its place in the map, so repeated saves don't
                // push a note behind others.
                val entry = pending[key]?.also { it.note = note } ?: Pending(note).also { pending[key] = it }
                if (!writing) {
                    writing = true
                    executor.execute(::drain)
                }
                return entry.result
            }
        }
    }

    /**
     * Takes one entry at a time under the lock and writes it outside the lock, so save can keep
     * adding while a write runs. drain returns only from inside the lock, right after it finds the
     * map empty and clears writing. A save arriving at that moment therefore sees writing false
     * and schedules a new drain.
     */
    private fun drain() {
        while (true) {
            val next = synchronized(pending) {
                val key = pending.keys.firstOrNull() ?: run { writing = false; return }
                pending.remove(key)
            } ?: return
            val result = runCatching {
                BackupReadOnly.requireWritable()
                // MAX(updated,?) keeps the timestamp from moving backwards. For example, a stored
                // 200 written with 150 stays 200. If no row is affected, the note was deleted
                // meanwhile, and check turns that into a failed result.
                helper.writableDatabase.compileStatement(
                    "UPDATE notes SET title=?,body=?,search=?,updated=MAX(updated,?) WHERE profile=? AND id=?",
                ).use { statement ->
                    statement.bindString(1, next.note.title)
                    statement.bindString(2, next.note.body)
                    statement.bindString(3, "${next.note.title}\n${next.note.body}".lowercase())
                    statement.bindLong(4, next.note.updated)
                    statement.bindString(5, next.note.profile)
                    statement.bindString(6, next.note.id)
                    check(statement.executeUpdateDelete() == 1) { "This note was removed. Your changes are still open." }
                }
            }
            // runCatching captures each failure, so one bad note completes its own deferred with
            // the error and the loop goes on to the next entry.
            next.result.complete(result)
        }
    }

    /**
     * Both deletes run in one transaction, so a failure keeps the list and its task containers
     * together.
     */
    suspend fun delete(profile: String, id: String) = io(true) {
        val writable = helper.writableDatabase
        writable.beginTransaction()
        try {
            // Todo-task containers are note rows under the todo-item
            // kind, so deleting the parent list must remove them explicitly.
            writable.execSQL(
                "DELETE FROM notes WHERE profile=? AND id IN " +
                    "(SELECT attachment_note FROM todo_items WHERE profile=? AND note=?)",
                arrayOf(profile, profile, id),
            )
            writable.delete("notes", "profile=? AND id=?", arrayOf(profile, id))
            writable.setTransactionSuccessful()
        } finally {
            writable.endTransaction()
        }
    }

    /**
     * CONFLICT_IGNORE skips any row that conflicts with an existing one instead of aborting, so
     * the rest of the batch is still inserted.
     */
    private fun insertAttachments(
        database: SQLiteDatabase,
        profile: String,
        note: String,
        items: List<NoteAttachment>,
    ) {
        items.forEach { attachment ->
            database.insertWithOnConflict(
                "attachments",
                null,
                ContentValues().apply {
                put("profile", profile); put("note", note); put("id", attachment.id); put("uri", attachment.uri)
                put("name", attachment.name); put("mime", attachment.mime); put("kind", attachment.kind); put("path", attachment.path)
                // This lowercase name is what list's attachment search matches against.
                put("search", attachment.name.lowercase())
                },
                SQLiteDatabase.CONFLICT_IGNORE,
            )
        }
    }

    /**
     * The note's existence and the attachment count are both checked inside the transaction, after
     * the insert. This means the limit applies to the note's total, not just to this batch. For
     * example, a note with 4,990 attachments plus 20 new distinct items counts 5,010, and require
     * rolls everything back because setTransactionSuccessful is never reached.
     */
    suspend fun attach(profile: String, note: String, items: List<NoteAttachment>) = io(true) {
        val writable = helper.writableDatabase
        writable.beginTransaction()
        try {
            // An oversized batch is rejected before any query runs.
            require(items.size <= MAX_ATTACHMENTS) { "Choose fewer attachments or attach an album" }
            check(writable.rawQuery("SELECT 1 FROM notes WHERE profile=? AND id=?", arrayOf(profile, note)).use { it.moveToFirst() }) { "This note was removed" }
            insertAttachments(writable, profile, note, items)
            writable.execSQL("UPDATE notes SET updated=MAX(updated,?) WHERE profile=? AND id=?", arrayOf(System.currentTimeMillis(), profile, note))
            val count = writable.rawQuery("SELECT count(*) FROM attachments WHERE profile=? AND note=?", arrayOf(profile, note)).use { cursor ->
                cursor.moveToFirst()
                cursor.getInt(0)
            }
            require(count <= MAX_ATTACHMENTS) {
                "A note can contain up to 5,000 attachments. Attach an album instead."
            }
            writable.setTransactionSuccessful()
        } finally {
            writable.endTransaction()
        }
    }

    /**
     * The title is the item's name when there is a single item, and otherwise 'Note with N
     * attachments', for example 'Note with 3 attachments'. The note and its attachments are
     * inserted in one transaction, so a failed insert leaves no empty note behind.
     */
    suspend fun createWithAttachments(profile: String, items: List<NoteAttachment>): Note = io(true) {
        require(items.isNotEmpty() && items.size <= MAX_ATTACHMENTS) {
            "Choose up to 5,000 items, or attach an album instead"
        }
        require(profile.isNotBlank())
        val now = System.currentTimeMillis()
        val note = Note(UUID.randomUUID().toString(), profile, items.first().name.takeIf { items.size == 1 } ?: "Note with ${items.size} attachments", "", now, now)
        val writable = helper.writableDatabase
        writable.beginTransaction()
        try {
        writable.insertOrThrow(
            "notes",
            null,
            note.values().apply { put("profile", profile); put("id", note.id); put("created", now) },
        )
            insertAttachments(writable, profile, note.id, items)
            writable.setTransactionSuccessful()
        } finally { writable.endTransaction() }
        note
    }

    suspend fun attachments(profile: String, note: String): List<NoteAttachment> = io {
        // ORDER BY rowid returns attachments in insertion order.
        helper.readableDatabase.rawQuery("SELECT id,uri,name,mime,kind,path FROM attachments WHERE profile=? AND note=? ORDER BY rowid", arrayOf(profile, note)).use { cursor ->
            buildList { while (cursor.moveToNext()) add(NoteAttachment(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5))) }
        }
    }

    /**
     * Only the attachment row is deleted. The note's updated time is then raised to now, but never
     * lowered.
     */
    suspend fun detach(profile: String, note: String, id: String) = io(true) {
        helper.writableDatabase.delete("attachments", "profile=? AND note=? AND id=?", arrayOf(profile, note, id))
        helper.writableDatabase.execSQL("UPDATE notes SET updated=MAX(updated,?) WHERE profile=? AND id=?", arrayOf(System.currentTimeMillis(), profile, note))
    }

    suspend fun recordings(profile: String): List<VoiceRecording> = io {
        // Recordings are listed newest first by their created time.
        helper.readableDatabase.rawQuery("SELECT id,name,path,duration,created FROM recordings WHERE profile=? ORDER BY created DESC", arrayOf(profile)).use { cursor ->
            buildList { while (cursor.moveToNext()) add(VoiceRecording(cursor.getString(0), profile, cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getLong(4))) }
        }
    }

    /**
     * Inserts the recording first. It is also attached when note is given, exists in this profile
     * and has fewer than MAX_ATTACHMENTS attachments; for example, 4,999 attaches and 5,000 does
     * not. The return value says whether it was attached, so false with a note means saved but
     * unattached. The && chain short-circuits, so the count query runs only after the note is
     * found.
     */
    suspend fun saveRecording(recording: VoiceRecording, note: String? = null): Boolean = io(true) {
        val writable = helper.writableDatabase
        writable.beginTransaction()
        try {
            writable.insertOrThrow("recordings", null, ContentValues().apply {
                put("profile", recording.profile); put("id", recording.id); put("name", recording.name); put("path", recording.path)
                put("duration", recording.duration); put("created", recording.created)
            })
            val recordingAttached = note != null && writable.rawQuery("SELECT 1 FROM notes WHERE profile=? AND id=?", arrayOf(recording.profile, note)).use { cursor -> cursor.moveToFirst() } &&
                writable.rawQuery("SELECT count(*) FROM attachments WHERE profile=? AND note=?", arrayOf(recording.profile, note!!)).use { cursor ->
                    cursor.moveToFirst(); cursor.getInt(0)
                } < MAX_ATTACHMENTS
            if (recordingAttached) insertAttachments(writable, recording.profile, note!!, listOf(recording.attachment()))
            writable.setTransactionSuccessful()
            recordingAttached
        } finally { writable.endTransaction() }
    }

    /**
     * An unknown id does nothing. The file's parent is compared by canonical path, so '..'
     * segments and links are resolved before the comparison. A file that is already gone counts as
     * deleted. Voice attachments with the same path, in any note of the profile, are removed along
     * with the recording row.
     */
    suspend fun deleteRecording(profile: String, id: String) = io(true) {
        val writable = helper.writableDatabase
        val path = writable.rawQuery("SELECT path FROM recordings WHERE profile=? AND id=?", arrayOf(profile, id)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        if (path != null) {
            val file = File(path)
            require(file.parentFile?.canonicalPath == recordingsDirectory.canonicalPath)
            check(!file.exists() || file.delete()) { "Recording could not be deleted" }
            writable.delete("attachments", "profile=? AND kind=? AND path=?", arrayOf(profile, "voice", path))
            writable.delete("recordings", "profile=? AND id=?", arrayOf(profile, id))
        }
    }

    suspend fun tasks(profile: String, note: String): List<TodoItem> = io {
        // Tasks sort by manual position, and rowid breaks ties between equal positions.
        helper.readableDatabase.rawQuery("SELECT id,text,done FROM todo_items WHERE profile=? AND note=? ORDER BY position,rowid", arrayOf(profile, note)).use { cursor ->
            buildList { while (cursor.moveToNext()) add(TodoItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2) != 0)) }
        }
    }

    suspend fun addTask(profile: String, note: String, text: String): String = io(true) {
        require(text.isNotBlank())
        val writable = helper.writableDatabase
        check(writable.rawQuery("SELECT 1 FROM notes WHERE profile=? AND id=? AND kind='todo'", arrayOf(profile, note)).use { it.moveToFirst() })
        val id = UUID.randomUUID().toString()
        writable.insertOrThrow("todo_items", null, ContentValues().apply {
            put("profile", profile); put("note", note); put("id", id); put("text", text.trim()); put("search", text.trim().lowercase()); put("done", 0)
            put("position", writable.nextPosition("todo_items", "profile=? AND note=?", arrayOf(profile, note)))
        }); writable.touch(profile, note); id
    }

    /**
     * Raises the note's updated time to now, never lowering it.
     */
    private fun SQLiteDatabase.touch(profile: String, note: String) {
        execSQL("UPDATE notes SET updated=MAX(updated,?) WHERE profile=? AND id=?", arrayOf(System.currentTimeMillis(), profile, note))
    }

    suspend fun updateTask(profile: String, note: String, item: TodoItem) = io(true) {
        // check fails when the task id isn't in this list. In that case the list is not touched,
        // because the exception stops the block before the next line.
        check(helper.writableDatabase.update("todo_items", ContentValues().apply { put("text", item.text); put("search", item.text.lowercase()); put("done", if (item.done) 1 else 0) }, "profile=? AND note=? AND id=?", arrayOf(profile, note, item.id)) == 1)
        helper.writableDatabase.touch(profile, note)
    }

    suspend fun removeTask(profile: String, note: String, id: String) = io(true) {
        val writable = helper.writableDatabase
        writable.beginTransaction()
        try {
            writable.execSQL(
                "DELETE FROM notes WHERE profile=? AND id IN " +
                    "(SELECT attachment_note FROM todo_items WHERE profile=? AND note=? AND id=?)",
                arrayOf(profile, profile, note, id),
            )
            writable.delete("todo_items", "profile=? AND note=? AND id=?", arrayOf(profile, note, id))
            writable.touch(profile, note)
            writable.setTransactionSuccessful()
        } finally { writable.endTransaction() }
    }

    /**
     * note is var so save can swap in newer text. result is created once per entry and shared by
     * every save merged into it.
     */
    private data class Pending(var note: Note, val result: CompletableDeferred<Result<Unit>> = CompletableDeferred())
    /**
     * COALESCE turns the NULL maximum of an empty scope into -1, so the first row gets 0. For
     * example, existing positions 0, 1 and 4 give 5.
     */
    private fun SQLiteDatabase.nextPosition(table: String, where: String, args: Array<String>): Long =
        rawQuery("SELECT COALESCE(MAX(position),-1)+1 FROM $table WHERE $where", args).use { cursor ->
            cursor.moveToFirst()
            cursor.getLong(0)
        }

    /**
     * Rewrites positions to 0..n-1 in the order of ids, but only when ids matches the rows in
     * scope exactly. The size check catches duplicates that the set comparison alone misses: with
     * rows {a,b}, the ids [a,b,a] fail on size. A row added or removed since the caller read the
     * list fails the set comparison. Either failure throws before setTransactionSuccessful, so no
     * position changes.
     */
    private fun SQLiteDatabase.reorder(
        table: String,
        where: String,
        args: Array<String>,
        ids: List<String>,
    ) {
        beginTransaction()
        try {
            val existing = rawQuery("SELECT id FROM $table WHERE $where", args).use { cursor ->
                buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
            }
            require(ids.size == existing.size && ids.toSet() == existing) {
                "The list changed. Please reorder again."
            }
            ids.forEachIndexed { ordinal, id ->
                update(table, ContentValues().apply { put("position", ordinal) }, "$where AND id=?", args + id)
            }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    suspend fun reorderLists(profile: String, ids: List<String>) = io(true) {
        helper.writableDatabase.reorder("notes", "profile=? AND kind='todo'", arrayOf(profile), ids)
    }

    suspend fun reorderTasks(profile: String, note: String, ids: List<String>) = io(true) {
        helper.writableDatabase.reorder("todo_items", "profile=? AND note=?", arrayOf(profile, note), ids)
    }

    suspend fun taskAttachmentNote(profile: String, note: String, task: String): String = io(true) {
        val writable = helper.writableDatabase
        writable.beginTransaction()
        try {
            val existing = writable.rawQuery("SELECT attachment_note FROM todo_items WHERE profile=? AND note=? AND id=?", arrayOf(profile, note, task)).use { cursor ->
                check(cursor.moveToFirst()) { "This task was removed" }; cursor.getString(0)
            }
            val result = if (existing.isNotBlank()) existing else {
                val now = System.currentTimeMillis()
                val item = Note(UUID.randomUUID().toString(), profile, "", "", now, now, "todo-item")
                writable.insertOrThrow(
                    "notes",
                    null,
                    item.values().apply { put("profile", profile); put("id", item.id); put("created", now) },
                )
                writable.update("todo_items", ContentValues().apply { put("attachment_note", item.id) }, "profile=? AND note=? AND id=?", arrayOf(profile, note, task))
                item.id
            }
            writable.setTransactionSuccessful()
            result
        } finally { writable.endTransaction() }
    }

    suspend fun taskAttachmentContainers(profile: String, note: String): Map<String, String> = io {
        // Maps each task id to its container note id. Tasks without a container are left out.
        helper.readableDatabase.rawQuery("SELECT id,attachment_note FROM todo_items WHERE profile=? AND note=? AND attachment_note!=''", arrayOf(profile, note)).use { cursor ->
            buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) }
        }
    }

    suspend fun setReminder(profile: String, note: String, due: Long?) = io(true) {
        val writable = helper.writableDatabase
        if (due == null) writable.delete("todo_reminders", "profile=? AND note=?", arrayOf(profile, note))
        else {
            check(writable.rawQuery("SELECT 1 FROM notes WHERE profile=? AND id=? AND kind IN ('note','todo')", arrayOf(profile, note)).use { it.moveToFirst() })
            writable.insertWithOnConflict(
                "todo_reminders",
                null,
                ContentValues().apply { put("profile", profile); put("note", note); put("due", due) },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    suspend fun reminders(): List<TodoReminder> = io {
        // Returns the reminders of every profile, not just one.
        helper.readableDatabase.rawQuery("SELECT profile,note,due FROM todo_reminders", null).use { cursor -> buildList { while (cursor.moveToNext()) add(TodoReminder(cursor.getString(0), cursor.getString(1), cursor.getLong(2))) } }
    }

    /**
     * Deletes the reminder only if it is due and still has this exact due time, and returns
     * whether a row went. A reminder that was rescheduled, or already claimed, returns false. For
     * example, due 1000 with now 999 returns false without querying the table.
     */
    suspend fun claimReminder(profile: String, note: String, due: Long, now: Long): Boolean = io(true) {
        due <= now && helper.writableDatabase.delete("todo_reminders", "profile=? AND note=? AND due=?", arrayOf(profile, note, due.toString())) == 1
    }

    /** The [kind]'s records of [profile] for tool sync, as `{"records": [...]}` ([toolSnapshot]). */
    suspend fun export(kind: String, profile: String): String =
        JSONObject().put("records", toolSnapshot(profile, kind)).toString()

    suspend fun toolSnapshot(profile: String, kind: String): JSONArray = io {
        require(kind in setOf("note", "todo", "voice") && profile.isNotBlank())
        val db = helper.readableDatabase
        db.beginTransaction()
        try {
            JSONArray().apply {
                if (kind == "voice") {
                    val rows = db.snapshotRows("recordings", "profile=?", arrayOf(profile))
                    for (i in 0 until rows.length()) {
                        put(JSONObject().put("id", rows.getJSONObject(i).getString("id")).put("kind", kind)
                            .put("recordings", JSONArray().put(rows.getJSONObject(i))))
                    }
                    // return@apply leaves only the apply block. The also that follows still marks
                    // the transaction successful.
                    return@apply
                }
                val notes = db.snapshotRows("notes", "profile=? AND kind=?", arrayOf(profile, kind))
                for (index in 0 until notes.length()) {
                    val noteId = notes.getJSONObject(index).getString("id")
                    val items = db.snapshotRows("todo_items", "profile=? AND note=?", arrayOf(profile, noteId))
                    val containers = buildList {
                        for (i in 0 until items.length()) items.getJSONObject(i).optString("attachment_note").takeIf { it.isNotBlank() }?.let(::add)
                    }.distinct()
                    val snapshotNotes = JSONArray().put(notes.getJSONObject(index))
                    val attachments = db.snapshotRows("attachments", "profile=? AND note=?", arrayOf(profile, noteId))
                    for (container in containers) {
                        val containerNotes = db.snapshotRows("notes", "profile=? AND id=? AND kind='todo-item'", arrayOf(profile, container))
                        for (i in 0 until containerNotes.length()) {
                            snapshotNotes.put(containerNotes.getJSONObject(i))
                        }
                        val taskAttachments = db.snapshotRows("attachments", "profile=? AND note=?", arrayOf(profile, container))
                        for (i in 0 until taskAttachments.length()) attachments.put(taskAttachments.getJSONObject(i))
                    }
                    put(JSONObject().put("id", noteId).put("kind", kind)
                        .put("notes", snapshotNotes)
                        .put("todo_items", items)
                        .put("attachments", attachments)
                        .put("todo_reminders", db.snapshotRows("todo_reminders", "profile=? AND note=?", arrayOf(profile, noteId))))
                }
            }.also { db.setTransactionSuccessful() }
        } finally { db.endTransaction() }
    }

    /**
     * Reads only the TOOL_COLUMNS for the table, in rowid order. Each cell is mapped by its SQLite
     * type: NULL becomes JSONObject.NULL, integers become Long, and other types are read with
     * getString.
     */
    private fun SQLiteDatabase.snapshotRows(
        table: String,
        where: String,
        args: Array<String>,
    ): JSONArray {
        require(table in TOOL_COLUMNS)
        val columns = TOOL_COLUMNS.getValue(table)
        return query(table, columns.toTypedArray(), where, args, null, null, "rowid").use { cursor ->
            JSONArray().apply {
                while (cursor.moveToNext()) put(JSONObject().apply {
                    cursor.columnNames.forEachIndexed { index, name ->
                        put(name, when (cursor.getType(index)) {
                            Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                            else -> cursor.getString(index)
                        })
                    }
                })
            }
        }
    }

    /**
     * Replaces one record in two phases. First every row is validated and turned into
     * ContentValues, with no writes, so a bad field throws before anything changes. Then one
     * transaction deletes the old record and inserts every row, so a failed insert rolls the whole
     * record back. A profile key in the JSON fails the column check; rows are written under the
     * profile argument.
     */
    suspend fun applyToolSnapshot(profile: String, record: JSONObject) = io(true) {
        require(profile.isNotBlank())
        val id = record.getString("id")
        // The record id must parse as a UUID.
        require(runCatching { UUID.fromString(id) }.isSuccess)
        val kind = record.getString("kind"); require(kind in setOf("note", "todo", "voice"))
        val db = helper.writableDatabase
        val tables = if (kind == "voice") listOf("recordings") else listOf("notes", "todo_items", "attachments", "todo_reminders")
        val allowedNotes =
            if (kind == "voice") emptySet<String>() else record.getJSONArray("notes")
                .let { ids -> (0 until ids.length()).map { ids.getJSONObject(it).getString("id") }.toSet() }
        if (kind != "voice") require(id in allowedNotes)
        val rows = tables.associateWith { table ->
            val array = record.optJSONArray(table) ?: JSONArray(); require(array.length() <= MAX_ATTACHMENTS * 3)
            val allowed = TOOL_COLUMNS.getValue(table)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                require(item.keys().asSequence().all { it in allowed })
                if (table == "notes") require(item.getString("kind") == if (item.getString("id") == id) kind else "todo-item")
                if (table == "recordings") require(item.getString("id") == id)
                if (table in setOf("todo_items", "attachments", "todo_reminders")) require(item.getString("note") in allowedNotes)
                if (table == "todo_items") item.optString("attachment_note").takeIf { it.isNotBlank() }
                    ?.let { require(it in allowedNotes) }
                ContentValues().apply {
                    put("profile", profile)
                    allowed.forEach { column ->
                        require(item.has(column)) { "Missing tool field: $column" }
                        // JSON numbers are stored as Long, so a fractional value is truncated.
                        // Strings are stored as they are, and booleans, objects and arrays throw.
                        when (val value = item.get(column)) {
                            JSONObject.NULL -> putNull(column)
                            is Number -> put(column, value.toLong())
                            is String -> put(column, value)
                            else -> error("Invalid tool field: $column")
                        }
                    }
                    // search is rebuilt locally from the imported text, so list can find imported
                    // rows.
                    when (table) {
                        "attachments" -> put("search", item.getString("name").lowercase())
                        "notes" -> put("search", "${item.getString("title")}\n${item.getString("body")}".lowercase())
                        "todo_items" -> put("search", item.getString("text").lowercase())
                    }
                }
            }
        }
        db.beginTransaction()
        try {
            if (kind == "voice") db.delete("recordings", "profile=? AND id=?", arrayOf(profile, id))
            else {
                val existing = db.rawQuery("SELECT kind FROM notes WHERE profile=? AND id=?", arrayOf(profile, id)).use { it.takeIf(Cursor::moveToFirst)?.getString(0) }
                // A note id that already exists under the other kind is rejected rather than
                // overwritten.
                require(existing == null || existing == kind) { "Conflicting tool record type" }
                // Clears the old record the way delete does: containers first, then the note. For
                // voice, only the recordings row is removed, and its file on disk stays.
                db.execSQL("DELETE FROM notes WHERE profile=? AND id IN (SELECT attachment_note FROM todo_items WHERE profile=? AND note=?)", arrayOf(profile, profile, id))
                db.delete("notes", "profile=? AND id=?", arrayOf(profile, id))
            }
            tables.forEach { table -> rows.getValue(table).forEach { db.insertOrThrow(table, null, it) } }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    suspend fun toolProfiles(): List<String> = io {
        // UNION removes duplicates, so each profile appears once even when it has both notes and
        // recordings.
        helper.readableDatabase.rawQuery("SELECT profile FROM notes UNION SELECT profile FROM recordings", null).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
    }

    suspend fun clearToolKind(profile: String, kind: String) = io(true) {
        require(kind in setOf("note", "todo", "voice"))
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            if (kind == "voice") db.delete("recordings", "profile=?", arrayOf(profile))
            else {
                if (kind == "todo")
                    db.execSQL(
                        "DELETE FROM notes WHERE profile=? AND id IN " +
                            "(SELECT attachment_note FROM todo_items WHERE profile=?)",
                        arrayOf(profile, profile),
                    )
                db.delete("notes", "profile=? AND kind=?", arrayOf(profile, kind))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Runs on the worker, so it happens after the tasks already queued ahead of it. After shutdown
     * the executor refuses new tasks.
     */
    suspend fun close() = io { helper.close(); executor.shutdown() }
}
