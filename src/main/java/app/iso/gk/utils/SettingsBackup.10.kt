package app.iso.gk.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.json.JSONObject

class SettingsBackup(private val app: Context) {

    /**
     * Restores scans with their files and dismissals, then scan preferences, then activity events.
     * Saved scan ids are remapped through map, and replace clears the existing data first.
     */
    private fun restoreDuplicates(staged: Staged, resolver: Resolver, replace: Boolean, rollback: Boolean) {
        // Copies the columns of a saved row into values for an insert.
        fun values(o: JSONObject): ContentValues {
            val content = ContentValues()
            o.keys().forEach { key ->
                when (val value = o.get(key)) {
                    // JSON null becomes SQL NULL. Nested objects and arrays are stored as their
                    // text.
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
            if (replace) {
                db.delete("scans", null, null)
                db.delete("dismissed", null, null)
            }
            // Fresh ids continue after the current maximum: with max 7 and two new scans, they get
            // 8 and 9. After a replace-delete the maximum is 0, so ids start at 1.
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
                // map also covers reused scans, so preferences and events that point at them stay
                // linked. Only ids in created get rows inserted.
                map[old] = existing ?: (++id)
                if (existing == null) created += old
            }
            // Second pass over the same file, because parent_id may name a scan that appears later
            // in the file. A parent that is not in map becomes NULL.
            trackedRecords(File(staged.directory, "scans.jsonl"), "Restoring saved scan records").forEach { row ->
                val table = row.getString("table")
                val v = row.getJSONObject("values")
                when (table) {
                    "scans" -> {
                        val old = v.getLong("id")
                        if (old !in created) return@forEach
                        v.put("id", map.getValue(old))
                        val parent = v.takeIf { !it.isNull("parent_id") }?.getLong("parent_id")?.let(map::get)
                        v.put("parent_id", parent ?: JSONObject.NULL)
                        db.insertOrThrow(table, null, values(v))
                    }
                    "files" -> {
                        val old = v.getLong("scan_id")
                        // Files belonging to a reused scan are skipped along with that scan.
                        if (old !in created) return@forEach
                        val item = decode(JSONObject(v.getString("media")))
                        val mapped = if (rollback) item else resolver.resolve(item)
                        // Files whose media no longer resolves are dropped, which can leave a
                        // group with a single file.
                        if (mapped == null) return@forEach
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
                // The lowest n in each group is kept. For example, a group with n 3 and 5 and
                // neither kept sets keep=1 on 3.
                db.execSQL("UPDATE files SET keep=1 WHERE scan_id=? AND n IN (SELECT MIN(n) FROM files WHERE scan_id=? AND group_id IS NOT NULL GROUP BY group_id HAVING MAX(keep)=0)", arrayOf(new, new))
                // COUNT(DISTINCT) skips NULL, so ungrouped files add nothing to the match count.
                val groups = db.rawQuery("SELECT COUNT(DISTINCT group_id) FROM files WHERE scan_id=?", arrayOf(new.toString())).use { cursor ->
                    cursor.moveToFirst(); cursor.getInt(0)
                }
                db.rawQuery("SELECT state FROM scans WHERE id=?", arrayOf(new.toString())).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val json = JSONObject(cursor.getString(0))
                        db.execSQL("UPDATE scans SET state=? WHERE id=?", arrayOf<Any>(json.put("matches", groups).put("message", "Saved scan restored \u00b7 $groups likely-match groups").toString(), new))
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // Preference keys are saved scan ids. Entries whose id is not in map are dropped.
        val file = JSONObject(File(staged.directory, "preferences.json").readText())
        for (name in listOf("duplicate_done", "duplicate_seen")) {
            val editor = prefs(name).edit()
            if (replace) editor.clear()
            val saved = file.optJSONObject(name)
            saved?.keys()?.forEach { old ->
                old.toLongOrNull()?.let { map[it] }?.let { editor.putBoolean(it.toString(), saved.getJSONObject(old).getBoolean("value")) }
            }
            // A failed commit throws IllegalStateException after the scan transaction has already
            // committed.
            check(editor.commit())
        }

        val eventDb = DuplicateActivityHistory.backupDatabase(app)
        eventDb.beginTransaction()
        try {
            if (replace) eventDb.delete("events", null, null)
            trackedRecords(File(staged.directory, "duplicate-activity.jsonl"), "Restoring duplicate history")
                .forEach { row ->
                    require(row.getString("table") == "events")
                    // The id is removed so the events table assigns its own.
                    val v = row.getJSONObject("values"); v.remove("id")
                    if (!rollback) {
                        fun remap(file: JSONObject) {
                            // File entries whose media cannot be resolved keep their saved uri and
                            // media.
                            val item = resolver.resolve(decode(JSONObject(file.getString("media")))) ?: return
                            file.put("uri", DuplicateFingerprintCache.get(app).key(item.uri))
                            file.put("media", media(item).toString())
                        }
                        // Details that are not valid JSON are kept unchanged.
                        runCatching { JSONObject(v.getString("details")) }.getOrNull()?.let {
                            if (it.optString("kind") == "pair") { it.optJSONObject("kept")?.let(::remap); it.optJSONObject("deleted")?.let(::remap) }
                            it.optJSONArray("groups")?.let { groups -> for (i in 0 until groups.length()) { val array = groups.getJSONArray(i); for (j in 0 until array.length()) remap(array.getJSONObject(j)) } }
                            // requestId and the queue op ids hold scan ids, so they go through
                            // map.
                            val request = it.optLong("requestId"); if (request in map) it.put("requestId", map.getValue(request))
                            it.optJSONArray("queue")?.let { queue -> for (i in 0 until queue.length()) { val op = queue.getJSONObject(i); map[op.optLong("id")]?.let { n -> op.put("id", n) } } }
                            v.put("details", it.toString())
                        }
                    }
                    // The duplicate check compares the remapped details, so restoring the same
                    // backup twice adds no events.
                    val exists = eventDb.rawQuery("SELECT 1 FROM events WHERE time=? AND title=? AND summary=? AND details=? LIMIT 1", arrayOf(v.getLong("time").toString(), v.getString("title"), v.getString("summary"), v.getString("details"))).use { it.moveToFirst() }
                    if (!exists) eventDb.insertOrThrow("events", null, values(v))
                }
            eventDb.setTransactionSuccessful()
        } finally { eventDb.endTransaction() }
    }
}
