/*
 * Keeps a local SQLite log of duplicate-finder events and reads it back for display. The record
 * methods capture a timestamp on the calling thread, then build JSON details and insert a row on
 * one background worker. Reads also run on that worker and deliver a Result on the main thread.
 * Because one single-thread executor handles every write and read, a list call queued after a
 * record call sees that row. Each successful insert bumps the changes counter so observers can
 * reload.
 */
package app.iso.gk.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.iso.gk.model.MediaItemObj
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** SQLite-backed activity log; each event keeps a title, a summary and JSON details. */
object DuplicateActivityHistory {

    /**
     * Mirrors one row of the events table, where time is epoch milliseconds from the moment the
     * record call was made.
     */
    data class Event(
        val id: Long,
        val time: Long,
        val title: String,
        val summary: String,
        val details: String,
    )
    // Returns the writable history database.
    internal fun backupDatabase(context: Context): SQLiteDatabase = db(context)

    /**
     * Schema version 1 with a single events table whose id autoincrements.
     */
    private class Store(ctx: Context) : SQLiteOpenHelper(ctx, "duplicate-activity-history.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT,time INTEGER NOT NULL,title TEXT NOT NULL,summary TEXT NOT NULL,details TEXT NOT NULL)")
        }

        /**
         * Upgrades do nothing, so a higher version number would leave the existing table and rows
         * as they are.
         */
        override fun onUpgrade(db: SQLiteDatabase, o: Int, n: Int) = Unit
    }

    /**
     * Read without a lock first and set only inside synchronized in db, so at most one helper is
     * created.
     */
    @Volatile private var store: Store? = null

    /**
     * One thread runs every insert and query in submission order, so rows land in the order the
     * record calls were made.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Counts successful inserts since startup and is always updated on the main thread, so no
     * increment is lost.
     */
    val changes = MutableLiveData(0L)

    /**
     * The helper is built from the first caller's application context, and later contexts are
     * ignored.
     */
    private fun db(ctx: Context): SQLiteDatabase = (store ?: synchronized(this) {
        store ?: Store(ctx.applicationContext).also { store = it }
    }).writableDatabase

    fun record(ctx: Context, title: String, summary: String, details: String = "") {
        // The time is taken here, before queuing, so the stored time is the call time rather than
        // the write time.
        val time = System.currentTimeMillis()
        val app = ctx.applicationContext
        worker.execute { insert(app, time, title, summary, details) }
    }

    /** Persists a pair decision: snapshots of the kept and the deleted item. */
    fun recordPair(ctx: Context, label: String, keeper: MediaItemObj, copy: MediaItemObj, permanent: Boolean, recycleKey: String = "") {
        // The recycle key sits inside the deleted snapshot and is empty for a permanent delete
        // that passes none.
        val deletedJson = media(copy).put("recycleKey", recycleKey)
        val details = JSONObject()
            .put("kind", "pair")
            .put("scan", label)
            .put("kept", media(keeper))
            .put("deleted", deletedJson)
            .put("permanent", permanent)

        record(
            ctx,
            if (permanent) "Permanently deleted" else "Moved to Recycle Bin",
            label,
            details.toString(),
        )
    }

    /** Stores the active scope, lifecycle message and queued requests as one event. */
    fun recordActivity(
        ctx: Context,
        request: DuplicateScanSession.Request,
        title: String,
        message: String,
        queue: List<DuplicateScanSession.Request> = emptyList(),
    ) {
        // A null item list records no types or item folders, unlike recordScan, which falls back
        // to the model's scanned media.
        val scanned = request.items ?: emptyList()
        val selectedTrees = request.trees
        val scope = request.id
        val model = request.model.diagnosticId
        val label = request.label
        // Queue ids and labels are copied now on the caller's thread, so the worker never reads
        // the caller's list.
        val upcoming = queue.map { it.id to it.label }
        val ctx = ctx.applicationContext
        val time = System.currentTimeMillis()

        worker.execute {
            val types = scanned.map { it.mediaType }.distinct()
            // Tree strings are appended after the de-duplicated item folders, without being
            // checked against them; items in A, A and tree t give [A, t].
            val folders = scanned.mapNotNull { it.folderPath ?: it.folderName }.distinct() +
                selectedTrees.map { it.toString() }
            val details = JSONObject()
                .put("kind", "activity")
                .put("requestId", scope)
                .put("runId", model)
                .put("message", message)
                .put("types", JSONArray(types))
                .put("folders", JSONArray(folders))
                .put("queue", JSONArray(upcoming.map {
                    JSONObject().put("id", it.first).put("label", it.second)
                }))
            insert(ctx, time, title, "$label · $message", details.toString())
        }
    }

    fun recordScan(ctx: Context, request: DuplicateScanSession.Request, state: DuplicateFinderViewModel.State) {
        val ctx = ctx.applicationContext
        val time = System.currentTimeMillis()
        val scanned = request.items ?: request.model.scannedMedia

        val selectedTrees = request.trees
        val label = request.label
        worker.execute {
            // Failures while building the JSON are logged here, and a failed insert is logged
            // inside insert.
            runCatching {
                val groups = JSONArray().apply {
                    state.groups.forEach { group ->
                        put(JSONArray().apply {
                            group.forEach { entry -> put(media(entry.media)) }
                        })
                    }
                }
                val types = scanned.map { it.mediaType }.distinct()
                val folders = scanned.mapNotNull { it.folderPath ?: it.folderName }.distinct() +
                    selectedTrees.map { it.toString() }
                val details = JSONObject()
                    .put("kind", "scan")
                    .put("message", state.message)
                    .put("groups", groups)
                    .put("types", JSONArray(types))
                    .put("folders", JSONArray(folders))
                // Completed wins over paused: completed=true with paused=true gives "Scan
                // completed"; if neither is set, the title is "Scan stopped".
                val title = if (state.completed) "Scan completed"
                    else if (state.paused) "Scan paused" else "Scan stopped"
                insert(ctx, time, title, "$label · ${state.scanned} scanned · ${state.groups.size} duplicate groups", details.toString())
            }.onFailure { Log.e("DuplicateHistory", "Could not record scan", it) }
        }
    }

    private fun insert(ctx: Context, time: Long, title: String, summary: String, details: String) {
        runCatching {
            val values = ContentValues().apply {
                put("time", time)
                put("title", title)
                put("summary", summary)
                put("details", details)
            }
            db(ctx).insertOrThrow("events", null, values)
            // LiveData.value must be set on the main thread, so the increment is posted there, and
            // only after the insert succeeded.
            main.post { changes.value = (changes.value ?: 0L) + 1L }
        }.onFailure { Log.e("DuplicateHistory", "Could not record activity", it) }
    }

    /**
     * Prefers the raw name and the folder path, and writes a missing uri as an empty string.
     */
    fun media(item: MediaItemObj): JSONObject = JSONObject()
        .put("name", item.nameRaw ?: item.name)
        .put("folder", item.folderPath ?: item.folderName.orEmpty())
        .put("uri", item.uri?.toString().orEmpty())
        .put("type", item.mediaType)

    /**
     * Runs the query on the shared worker, catches any exception into the Result and hands it to
     * done on the main thread.
     */
    private fun <T> read(ctx: Context, work: SQLiteDatabase.() -> T, done: (Result<T>) -> Unit) {
        val ctx = ctx.applicationContext
        worker.execute {
            val result = runCatching { work(db(ctx)) }
            main.post { done(result) }
        }
    }

    fun list(ctx: Context, done: (Result<List<Event>>) -> Unit) = read(ctx, {
        // Newest first, and the id breaks ties between events logged in the same millisecond.
        rawQuery("SELECT id,time,title,summary,details FROM events ORDER BY time DESC,id DESC", null)
            .use { c -> buildList { while (c.moveToNext()) add(Event(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3), c.getString(4))) } }
    }, done)

    fun details(ctx: Context, id: Long, done: (Result<String>) -> Unit) = read(ctx, {
        // An id with no row still succeeds, returning the "Record cleared" text instead of a
        // failure.
        rawQuery("SELECT details FROM events WHERE id=?", arrayOf(id.toString())).use { c -> if (c.moveToFirst()) c.getString(0) else "Record cleared" }
    }, done)

    /**
     * The null where clause deletes every event, and the changes counter is not touched.
     */
    fun clear(ctx: Context, done: (Result<Int>) -> Unit) = read(ctx, { delete("events", null, null) }, done)
}
