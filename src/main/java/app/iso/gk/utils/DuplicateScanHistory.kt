/*
 * Persists finished duplicate-scan results in a local SQLite database and restores them into scan
 * requests. Each scan is one row in scans, with its summary state as JSON, plus one row per
 * scanned file in files, which holds the file's media JSON, its fingerprint, its group position
 * and its keep flag. All database work runs on one single-thread executor, so writes and reads run
 * in the order they were queued. Results come back to the main looper through main. save coalesces
 * overlapping writes with the saving and dirty sets. load uses a generation counter to drop stale
 * results, and removeMedia and remove keep group counts and the fingerprint cache in step with
 * deletions.
 */
package app.iso.gk.utils

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Observer
import app.iso.gk.model.MediaItemObj
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object DuplicateScanHistory {
    /**
     * In-memory form of one scans row. Only load fills keeps and inventory, and summaries leaves
     * them empty.
     */
    data class Record(val id: Long, val label: String, val trees: List<Uri>, val hadItems: Boolean, val parent: Long?, val diagnostic: String, val state: DuplicateFinderViewModel.State, val keeps: Set<String> = emptySet(), val inventory: List<MediaItemObj> = emptyList(), val reviewed: Boolean = false, val lastRunAt: Long = 0, val completedAt: Long = 0)

    @Volatile private var helper: Store? = null
    /**
     * The single thread orders all writes. save and the completion blocks posted by save add to
     * and clear saving and dirty, and isSaving reads them.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(); private val saving = mutableSetOf<Long>(); private val dirty = mutableSetOf<Long>()
    /**
     * Double-checked lazy creation. It passes the application context, so the helper never keeps
     * whatever context the caller passed.
     */
    private fun db(context: Context): SQLiteDatabase = (helper ?: synchronized(this) { helper ?: Store(context.applicationContext).also { helper = it } }).writableDatabase
    /**
     * Returns the same shared writable connection that the history methods use.
     */
    internal fun backupDatabase(context: Context): SQLiteDatabase = db(context)
    /**
     * Posts work to the main looper and returns the Boolean from Handler.post.
     */
    private fun main(work: () -> Unit) = Handler(Looper.getMainLooper()).post(work)

    /**
     * The "Saved results" banner that load prepends is stripped, so it never gets stored and then
     * prefixed twice. likelyCopies sums size-1 over groups: group sizes 3 and 2 give 2+1=3.
     */
    private fun stateJson(s: DuplicateFinderViewModel.State) = JSONObject().put("options", s.options.encode()).put("message", s.message.removePrefix("Saved results · Scan again refreshes files\n")).put("completed", s.completed).put("matches", s.groups.size).put("likelyCopies", s.groups.sumOf { (it.size - 1).coerceAtLeast(0) }).put("scanned", s.scanned).put("total", s.scanTotal).put("cached", s.cacheHits).put("batches", s.batchesDone).put("batchTotal", s.batchesTotal).put("deleteTotal", s.deleteTotal).put("deleted", s.deleted).put("failed", s.deleteFailed)
    /**
     * Missing keys fall back to optX defaults: 0, false, an empty string, and 7 for options.
     */
    private fun state(j: JSONObject, groups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()) = DuplicateFinderViewModel.State(message = j.optString("message"), groups = groups, matchCount = j.optInt("matches"), scanned = j.optInt("scanned"), scanTotal = j.optInt("total"), cacheHits = j.optInt("cached"), batchesDone = j.optInt("batches"), batchesTotal = j.optInt("batchTotal"), deleteTotal = j.optInt("deleteTotal"), deleted = j.optInt("deleted"), deleteFailed = j.optInt("failed"), completed = j.optBoolean("completed"), options = DuplicateScanOptions.decode(j.optInt("options", 7)), likelyCopies = j.optInt("likelyCopies"))

    /**
     * COALESCE makes an empty table report 0 rather than NULL.
     */
    fun maxId(context: Context): Long = db(context).rawQuery("SELECT COALESCE(MAX(id),0) FROM scans", null).use { it.moveToFirst(); it.getLong(0) }

    /**
     * Rows come out in id order. State JSON written before likelyCopies existed gets it backfilled
     * from files as grouped rows minus distinct groups: 5 grouped rows in 2 groups give 3.
     * lastRunAt and completedAt are parsed again from the raw column.
     */
    fun summaries(context: Context): List<Record> = buildList { db(context).rawQuery("SELECT id,label,trees,had_items,parent_id,diagnostic,state,reviewed FROM scans ORDER BY id", null).use { while (it.moveToNext()) { val j=JSONObject(it.getString(6)); if (!j.has("likelyCopies") && j.optInt("matches") > 0) db(context).rawQuery("SELECT COUNT(*) - COUNT(DISTINCT group_id) FROM files WHERE scan_id=? AND group_id IS NOT NULL", arrayOf(it.getLong(0).toString())).use { c -> if (c.moveToFirst()) j.put("likelyCopies", c.getInt(0)) }; val trees = JSONArray(it.getString(2)).let { arr -> (0 until arr.length()).map { i -> Uri.parse(arr.getString(i)) } }; add(Record(it.getLong(0), it.getString(1), trees, it.getInt(3) != 0, if(it.isNull(4)) null else it.getLong(4), it.getString(5), state(j), reviewed = it.getInt(7) != 0, lastRunAt = JSONObject(it.getString(6)).optLong("lastRunAt"), completedAt = JSONObject(it.getString(6)).optLong("completedAt"))) } } }
    /**
     * Pairs of parent diagnostic and label that remove stored as tombstones.
     */
    fun dismissed(context: Context): Set<Pair<String,String>> = db(context).rawQuery("SELECT parent_diagnostic,label FROM dismissed", null).use { c -> buildSet { while(c.moveToNext()) add(c.getString(0) to c.getString(1)) } }

    /**
     * Registers a forever-observer, kept on r.historyObserver, that saves each time the model
     * settles after the request finishes. It only saves once history is loaded, while the request
     * isn't being removed and no earlier write has failed.
     */
    fun attach(app: Application, r: DuplicateScanSession.Request) {
        val o = Observer<DuplicateFinderViewModel.State> { s -> if (r.finished && r.historyLoaded && !r.removing && !r.historyWriteFailed && !s.running && !s.busy) save(app, r) }
        r.historyObserver = o; r.model.state.observeForever(o)
    }
    fun save(app: Application, r: DuplicateScanSession.Request) {
        // A failed write blocks further saves until something clears historyWriteFailed.
        if ((!r.historyLoaded) || r.removing || r.historyWriteFailed) return
        // If a write for this id is already in flight, the call only marks it dirty. The
        // completion block then runs one more save with the latest state.
        val s = r.model.state.value ?: return; if (!saving.add(r.id)) { dirty += r.id; return }
        // Everything is snapshotted on the calling thread before the executor sees it. The
        // inventory prefers r.items and falls back to the model's scanned media.
        val snap = s.groups; val keeps = r.model.keeps.toSet(); val inv = r.items ?: r.model.scannedMedia
        val rec = Record(r.id, r.label, r.trees, r.hadItems, r.parentId, r.model.diagnosticId, s.copy(groups = snap, options = r.model.scanOptions), keeps, inv, r.reviewed, r.lastRunAt, r.completedAt)
        // Any throw rolls back the transaction. It then clears saving and dirty and, unless the
        // request is being removed, keeps the old message and shows the retry text.
        executor.execute {
            try {
                val d = db(app); d.beginTransaction(); try {
                    // Entries whose media the model reports removed are dropped. The groups are
                    // then passed through DuplicateMediaKind.split, keyed by a kind computed from
                    // name, MIME type and media type.
                    val cleanGroups = DuplicateMediaKind.split(rec.state.groups.map { g -> g.filterNot { r.model.wasRemoved(it.media.id) } }) { e -> DuplicateMediaKind.kind(e.media.nameRaw, e.media.mimeType, e.media.mediaType) }
                    // REPLACE deletes the existing scans row first. With foreign keys on, ON
                    // DELETE CASCADE also clears that scan's files rows, so the inserts below
                    // never collide on (scan_id,n).
                    d.insertWithOnConflict("scans", null, ContentValues().apply {
                        put("id", rec.id); put("label", rec.label); put("trees", JSONArray(rec.trees.map { uri -> uri.toString() }).toString()); put("had_items", if (rec.hadItems) 1 else 0); if (rec.parent == null) putNull("parent_id") else put("parent_id", rec.parent); put("diagnostic", rec.diagnostic)
                        put("state", stateJson(rec.state.copy(groups=cleanGroups)).put("lastRunAt", rec.lastRunAt).put("completedAt", rec.completedAt).toString()); put("reviewed", if (rec.reviewed) 1 else 0)
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                    // Maps each grouped URI to its entry, group index and position. If a URI
                    // repeats, toMap keeps the last one.
                    val grouped = cleanGroups.mapIndexed { g, group -> group.mapIndexed { i, e -> e.media.uri.toString() to Triple(e, g, i) } }.flatten().toMap()
                    // Inventory comes first, then any grouped media missing from it. Deduplication
                    // by URI string keeps the first occurrence, and n is the resulting order.
                    val files = (rec.inventory.asSequence() + grouped.values.asSequence().map { it.first.media }).filterNot { r.model.wasRemoved(it.id) }.distinctBy { it.uri.toString() }
                    // The uri column stores the fingerprint cache's key for the URI, which remove
                    // later passes back to invalidateUris. The media column stores the grouped
                    // entry's media when there is one.
                    d.compileStatement("INSERT INTO files(scan_id,n,uri,media,print,group_id,group_pos,keep,media_id) VALUES(?,?,?,?,?,?,?,?,?)").use { st ->
                        files.forEachIndexed { n, m -> val e = grouped[m.uri.toString()]; st.clearBindings(); st.bindLong(1, rec.id); st.bindLong(2, n.toLong()); st.bindString(3, DuplicateFingerprintCache.get(app).key(m.uri)); st.bindString(4, DuplicateScanCheckpoint.media(e?.first?.media ?: m).toString())
                            // Ungrouped files keep NULL print, group_id and group_pos. load and
                            // partialResults use a NULL print or group_id to tell them apart.
                            if (e == null) { st.bindNull(5); st.bindNull(6); st.bindNull(7) } else { st.bindString(5, DuplicateFingerprintCache.encode(e.first.fingerprint).toString()); st.bindLong(6, e.second.toLong()); st.bindLong(7, e.third.toLong()) }
                            // keep is 1 only for grouped entries whose fingerprint key is in
                            // keeps. For ungrouped rows the key is null, so they get 0.
                            st.bindLong(8, if (rec.keeps.contains(e?.first?.fingerprint?.key)) 1L else 0L); st.bindLong(9, m.id); st.executeInsert() }
                    }; d.setTransactionSuccessful()
                } finally { d.endTransaction() }
                // The counts come from the record before removed media were filtered out.
                DuplicateDiagnostics.mark(app, rec.diagnostic, "history.saved", "request=${rec.id} files=${rec.inventory.size} groups=${rec.state.groups.size}")
                // Back on the main thread the write is marked done. A save that arrived meanwhile
                // reruns once before loaded history is trimmed and listeners are told.
                main { saving -= r.id; r.historyPersisted = true; r.historyWriteFailed = false; if (dirty.remove(r.id)) save(app, r); DuplicateScanSession.trimLoadedHistory(); DuplicateScanSession.historyStatusChanged() }
            } catch (t: Throwable) { DuplicateDiagnostics.mark(app, rec.diagnostic, "history.save.error", error = t); main { saving -= r.id; dirty -= r.id; if (!r.removing) { r.historyWriteFailed = true; r.historyOriginalMessage = r.model.state.value?.message; r.model.state.value = r.model.state.value!!.copy(message = "Could not save history. Keep the app open, free storage, then Retry save."); DuplicateScanSession.historyStatusChanged() } } }
        }
    }

    /**
     * Restores a saved scan into an idle, finished request.
     */
    fun load(app: Application, r: DuplicateScanSession.Request) {
        // Skips the call while a load is running, after a load succeeded or failed, or while the
        // request is being removed.
        if (r.historyLoaded || r.historyLoading || r.historyReadFailed || r.removing || !r.finished) return
        // Each call bumps the generation. A result is applied only if no newer load began and the
        // model's diagnostic id is unchanged.
        val gen = ++r.historyLoadGeneration
        val diagnosticId = r.model.diagnosticId
        val started = SystemClock.elapsedRealtime()
        DuplicateDiagnostics.mark(app, r.model.diagnosticId, "history.load.start", "request=${r.id}")
        // The worker sets pruned and prunedIds, and the main block reads them after the worker
        // finishes.
        r.historyLoading = true; r.model.state.value = r.model.state.value!!.copy(message = "Loading saved scan…"); var pruned = false; val prunedIds = mutableSetOf<Long>()
        executor.execute { val result = runCatching {
        val local = app.getSharedPreferences("recycle_origins", android.content.Context.MODE_PRIVATE)
        // first throws when the row is gone, and runCatching turns that into the failure branch.
        val rec = summaries(app).first { it.id == r.id }
        val inv = mutableListOf<MediaItemObj>(); val grouped = sortedMapOf<Int, MutableList<Pair<Int, DuplicateFinderViewModel.Entry>>>(); val keeps = mutableSetOf<String>()
        // A row is pruned when the recycle_origins preference for its URI equals the file's own
        // folder-and-name path and the media isn't recycle-bin media. Grouped rows are collected
        // by group_id together with their position and keep flag.
        db(app).rawQuery("SELECT media,print,group_id,group_pos,keep FROM files WHERE scan_id=? ORDER BY n", arrayOf(r.id.toString())).use { c -> while (c.moveToNext()) { val media = DuplicateScanCheckpoint.media(JSONObject(c.getString(0))); if (local.getString(media.uri.toString(), null) == File(media.folderPath ?: "", media.nameRaw ?: media.name).absolutePath && !RecycleBinUtil.isRecycleBinMedia(media)) { prunedIds += media.id; pruned = true; continue }; inv += media; if (!c.isNull(1)) { val e = DuplicateFinderViewModel.Entry(media, DuplicateFingerprintCache.decode(JSONObject(c.getString(1)))); grouped.getOrPut(c.getInt(2)) { mutableListOf() }.add(c.getInt(3) to e); if (c.getInt(4)!=0) keeps += e.fingerprint.key } } }
        // Each group is ordered by group_pos, and groups with fewer than 2 members are dropped.
        val groups = grouped.values.map { g -> g.sortedBy { it.first }.map { it.second } }.filter { it.size>1 }
        rec.copy(state = rec.state.copy(groups = groups), keeps = keeps, inventory = inv)
        }
        // A stale result is ignored entirely. A current one clears the loading flag, but it is not
        // applied if the request is no longer finished or is being removed.
        main { if (r.historyLoadGeneration != gen || r.model.diagnosticId != diagnosticId) return@main; r.historyLoading = false; if (!r.finished || r.removing) return@main
        result.onSuccess { rec ->
        if (r.removing) return@onSuccess; prunedIds.forEach { r.model.forgetMedia(it) }; r.model.scannedMedia = rec.inventory; r.items = rec.inventory.takeIf { rec.hadItems }; r.model.keeps.clear(); r.model.keeps += rec.keeps; val filteredGroups = rec.state.groups.map { g -> g.filterNot { r.model.wasRemoved(it.media.id) } }; val s = rec.state.copy(message = "Saved results · Scan again refreshes files\n" + rec.state.message, groups = DuplicateMediaKind.split(filteredGroups) { e -> DuplicateMediaKind.kind(e.media.nameRaw, e.media.mimeType, e.media.mediaType) })
        // The counts are recomputed from the split groups. Any group without a kept entry gets its
        // first entry kept. The result is written back when the groups differ from what was stored
        // or when rows were pruned.
        r.model.state.value = s; r.historyLoaded = true; r.historyReadFailed = false; r.model.state.value = r.model.state.value!!.copy(matchCount=s.groups.size, likelyCopies=s.groups.sumOf{it.size-1}); r.model.state.value!!.groups.forEach { if (it.none { e -> e.fingerprint.key in r.model.keeps }) r.model.keeps += it.first().fingerprint.key }; if (!pruned && r.model.state.value!!.groups != rec.state.groups) save(app, r) else if (pruned) save(app, r); DuplicateDiagnostics.mark(app, r.model.diagnosticId, "history.load.complete", "files=${rec.inventory.size} groups=${rec.state.groups.size} elapsedMs=${SystemClock.elapsedRealtime()-started}"); DuplicateScanSession.trimLoadedHistory()
        }.onFailure { r.historyReadFailed = true; r.model.state.value = r.model.state.value!!.copy(message = "Could not load saved scan. Try again."); DuplicateDiagnostics.mark(app, r.model.diagnosticId, "history.load.error", error = it) }
        } }
    }

    /**
     * Collects the groups and kept keys for several requests. Loaded requests use their in-memory
     * state, and the others are read from the database.
     */
    fun partialResults(app: Application, requests: List<DuplicateScanSession.Request>, callback: (Result<Pair<List<List<DuplicateFinderViewModel.Entry>>,Set<String>>>) -> Unit) {
        // The loaded state is captured on the calling thread, because the worker must not touch
        // the models.
        val snapshots = requests.map { Triple(it.id, if (it.historyLoaded) it.model.state.value?.groups else null, if (it.historyLoaded) it.model.keeps.toSet() else emptySet()) }
        executor.execute { val result = runCatching { val out = mutableListOf<List<DuplicateFinderViewModel.Entry>>(); val saved = mutableSetOf<String>()
        snapshots.forEach { (id, loaded, keeps) -> if (loaded!= null) { out += loaded; saved += keeps; return@forEach }
        val grouped = linkedMapOf<Int, MutableList<DuplicateFinderViewModel.Entry>>()
        // Rows are ordered by group_id, then group_pos. A row's keep flag adds its fingerprint key
        // to the saved set.
        db(app).rawQuery("SELECT media,print,group_id,keep FROM files WHERE scan_id=? AND group_id IS NOT NULL ORDER BY group_id,group_pos", arrayOf(id.toString())).use { c -> while (c.moveToNext()) { val e = DuplicateFinderViewModel.Entry(DuplicateScanCheckpoint.media(JSONObject(c.getString(0))), DuplicateFingerprintCache.decode(JSONObject(c.getString(1)))); grouped.getOrPut(c.getInt(2)) { mutableListOf() }.add(e); if (c.getInt(3)!=0) saved += e.fingerprint.key } }
        out += grouped.values.filter { it.size > 1 } }; out.toList() to saved.toSet() }
        // On the main thread, entries removed in any of the requests' models are dropped, along
        // with groups that fall below 2. The kept keys are passed through unfiltered.
        main { callback(result.map { (g,k) -> g.map { group -> group.filterNot { e -> requests.any { it.model.wasRemoved(e.media.id) } } }.filter { it.size>1 } to k }) } }
    }

    /**
     * Deletes file rows for the given media ids from every scan and repairs each affected scan's
     * groups. The callback gets each scan id mapped to its new match count.
     */
    fun removeMedia(app: Application, ids: Set<Long>, callback: (Map<Long,Int>) -> Unit) { executor.execute { val updates = mutableMapOf<Long,Int>(); try { val d = db(app); d.beginTransaction(); try {
        // Chunks of 400 keep each statement's placeholders under SQLite's host-parameter limit.
        // Affected scans are recorded before their rows are deleted.
        ids.toList().chunked(400).forEach { part -> val w = "media_id IN (${part.joinToString(",") { "?" }})"; val args = part.map { it.toString() }.toTypedArray(); d.rawQuery("SELECT DISTINCT scan_id FROM files WHERE $w", args).use { while(it.moveToNext()) updates[it.getLong(0)] = 0 }; d.delete("files", w, args) }
        // A group left with one row is dissolved. For example, a group of 3 that loses 2 leaves
        // its survivor ungrouped with no print.
        for (id in updates.keys.toList()) { d.execSQL("UPDATE files SET group_id=NULL,group_pos=NULL,print=NULL,keep=0 WHERE scan_id=? AND group_id IN (SELECT group_id FROM files WHERE scan_id=? AND group_id IS NOT NULL GROUP BY group_id HAVING COUNT(*)<2)", arrayOf(id,id))
            // In a group with no kept row, the row with the lowest n becomes kept, matching load's
            // first-entry rule.
            d.execSQL("UPDATE files SET keep=1 WHERE scan_id=? AND n IN (SELECT MIN(n) FROM files WHERE scan_id=? AND group_id IS NOT NULL GROUP BY group_id HAVING MAX(keep)=0)", arrayOf(id,id))
            // COUNT(DISTINCT) ignores NULL group_ids, so only the groups that remain are counted.
            val matches = d.rawQuery("SELECT COUNT(DISTINCT group_id) FROM files WHERE scan_id=?", arrayOf(id.toString())).use { it.moveToFirst(); it.getInt(0) }; updates[id] = matches
            // Grouped rows minus groups, so groups of 3 and 2 give 5-2=3.
            val copies = d.rawQuery("SELECT COUNT(*) - COUNT(DISTINCT group_id) FROM files WHERE scan_id=? AND group_id IS NOT NULL", arrayOf(id.toString())).use { it.moveToFirst(); it.getInt(0) }
            d.rawQuery("SELECT state FROM scans WHERE id=?", arrayOf(id.toString())).use { if (it.moveToFirst()) d.execSQL("UPDATE scans SET state=? WHERE id=?", arrayOf(JSONObject(it.getString(0)).put("matches", matches).put("likelyCopies", copies).toString(), id)) } }
        // On failure the transaction rolls back and the callback receives an empty map.
        d.setTransactionSuccessful() } finally { d.endTransaction() } } catch (t: Throwable) { updates.clear(); DuplicateDiagnostics.mark(app, "history", "history.prune.error", error = t) }; main { callback(updates) } }
    }

    /**
     * Prefers the candidates from the request's checkpoint file. If that load returns null, it
     * uses the stored media in n order.
     */
    fun rerunInventory(app: Application, r: DuplicateScanSession.Request, callback: (Result<List<MediaItemObj>>) -> Unit) = executor.execute { val result = runCatching { DuplicateScanCheckpoint.load(r.model.checkpointFile)?.candidates ?: buildList { db(app).rawQuery("SELECT media FROM files WHERE scan_id=? ORDER BY n", arrayOf(r.id.toString())).use { c -> while (c.moveToNext()) add(DuplicateScanCheckpoint.media(JSONObject(c.getString(0)))) } } }; main { callback(result) } }
    /**
     * Queued after any pending writes. Errors are discarded.
     */
    fun reviewed(app: Application, id: Long) = executor.execute { runCatching { db(app).execSQL("UPDATE scans SET reviewed=1 WHERE id=?", arrayOf(id)) } }
    /**
     * Runs one update per id with no transaction, so a failure partway leaves the earlier ids
     * already moved.
     */
    fun reparent(app: Application, ids: List<Long>, parent: Long) = executor.execute { runCatching { ids.forEach { db(app).execSQL("UPDATE scans SET parent_id=? WHERE id=?", arrayOf(parent, it)) } } }
    /**
     * Deletes whole scans, with their files cascading, and optionally records a dismissal
     * tombstone. It then invalidates fingerprint-cache entries that no remaining scan or protect
     * still uses.
     */
    fun remove(app: Application, ids: Set<Long>, protect: Set<String>, tombstone: Pair<String,String>?, callback: (Throwable?) -> Unit) {
        // Cache keys are gathered before the delete, because the cascade removes the rows that
        // list them.
        executor.execute { val error = runCatching { val d = db(app); val removed = mutableSetOf<String>(); ids.forEach { d.rawQuery("SELECT uri FROM files WHERE scan_id=?", arrayOf(it.toString())).use { c -> while (c.moveToNext()) removed += c.getString(0) } }; d.beginTransaction(); try { ids.forEach { d.delete("scans", "id=?", arrayOf(it.toString())) }; tombstone?.let { d.execSQL("INSERT OR IGNORE INTO dismissed(parent_diagnostic,label) VALUES(?,?)", arrayOf(it.first,it.second)) }; d.setTransactionSuccessful() } finally { d.endTransaction() }
            // After the delete, any of those keys still found in files belong to other scans, so
            // they are kept.
            val safe = protect.toMutableSet(); removed.toList().chunked(400).forEach { part -> d.rawQuery("SELECT DISTINCT uri FROM files WHERE uri IN (${part.joinToString(",") { "?" }})", part.toTypedArray()).use { c -> while (c.moveToNext()) safe += c.getString(0) } }
            DuplicateFingerprintCache.get(app).invalidateUris(removed - safe); DuplicateDiagnostics.mark(app, "history", "history.deleted", "scans=${ids.size} fingerprints=${(removed-safe).size} shared=${(removed intersect safe).size}") }.exceptionOrNull()
            main { callback(error) } }
    }
    /**
     * Deletes scans in one transaction. Their file rows go with them through the cascade.
     */
    fun discardRestartBatches(app: Application, ids: Set<Long>, callback: (Throwable?) -> Unit) { executor.execute { val error = runCatching { val d = db(app); d.beginTransaction(); try { ids.forEach { d.delete("scans", "id=?", arrayOf(it.toString())) }; d.setTransactionSuccessful() } finally { d.endTransaction() } }.exceptionOrNull(); main { callback(error) } } }
    /**
     * True while a write for the id is running or waiting to rerun.
     */
    fun isSaving(id: Long) = id in saving || id in dirty
    /**
     * The single-thread executor runs this after every task queued earlier, so the callback fires
     * once those have finished.
     */
    fun awaitWrites(callback: () -> Unit) = executor.execute { main(callback) }

    /**
     * Schema version 2, with write-ahead logging enabled.
     */
    private class Store(context: Context) : SQLiteOpenHelper(context, "duplicate-history.db", null, 2) {
        init { setWriteAheadLoggingEnabled(true) }
        /**
         * Enabling foreign keys is what makes deleting a scans row, by delete or by REPLACE,
         * cascade to its files.
         */
        override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)
        /**
         * files is keyed by scan and position. Its uri and media_id indexes serve the cross-scan
         * lookups in remove and removeMedia.
         */
        override fun onCreate(db: SQLiteDatabase) { db.execSQL("CREATE TABLE scans(id INTEGER PRIMARY KEY,label TEXT NOT NULL,trees TEXT NOT NULL,had_items INTEGER NOT NULL,parent_id INTEGER,diagnostic TEXT NOT NULL,state TEXT NOT NULL,reviewed INTEGER NOT NULL)"); db.execSQL("CREATE TABLE files(scan_id INTEGER NOT NULL,n INTEGER NOT NULL,uri TEXT NOT NULL,media_id INTEGER,media TEXT NOT NULL,print TEXT,group_id INTEGER,group_pos INTEGER,keep INTEGER NOT NULL,PRIMARY KEY(scan_id,n),FOREIGN KEY(scan_id) REFERENCES scans(id) ON DELETE CASCADE)"); db.execSQL("CREATE INDEX files_uri ON files(uri)"); db.execSQL("CREATE INDEX files_media_id ON files(media_id)"); db.execSQL("CREATE TABLE dismissed(parent_diagnostic TEXT NOT NULL,label TEXT NOT NULL,PRIMARY KEY(parent_diagnostic,label))") }
        /**
         * Upgrading from version 1 adds media_id and backfills it from the id field of each row's
         * media JSON, then indexes it.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { if (oldVersion < 2) { db.execSQL("ALTER TABLE files ADD COLUMN media_id INTEGER"); db.rawQuery("SELECT scan_id,n,media FROM files", null).use { while (it.moveToNext()) db.execSQL("UPDATE files SET media_id=? WHERE scan_id=? AND n=?", arrayOf(JSONObject(it.getString(2)).getLong("id"), it.getLong(0), it.getLong(1))) }; db.execSQL("CREATE INDEX files_media_id ON files(media_id)") } }
    }
}
