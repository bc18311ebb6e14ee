/*
 * Keeps a local SQLite log of organizer events and reads it back without blocking callers. Every
 * write and read runs on one background thread, so calls run in the order they were submitted.
 * Reads hand a Result to their callback on the main thread. Inserts and clears update the changes
 * LiveData so observers know to reload. The database helper is opened lazily on first use.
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

import java.util.concurrent.Executors

import org.json.JSONObject

object AutoOrganizeHistory {
    /**
     * A single thread serializes every database call, so a list queued after a record already sees
     * that row.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each insert or clear posts a fresh System.nanoTime value; observers only need to see that it
     * changed, not what the number is.
     */
    val changes = MutableLiveData(0L)

    @Volatile
    private var store: Store? = null

    private fun db(context: Context): SQLiteDatabase {
        // Double-checked lazy init: the volatile field lets later calls skip the lock, and the
        // second check inside the lock stops two threads from each creating a helper.
        val current = store ?: synchronized(this) {
            store ?: Store(context.applicationContext).also { store = it }
        }
        return current.writableDatabase
    }

    fun record(context: Context, title: String, summary: String, details: String = "") {
        val app = context.applicationContext
        // The timestamp is taken on the caller's thread, so time spent waiting in the queue does
        // not shift it; insert failures are only logged and never reach the caller.
        val time = System.currentTimeMillis()
        worker.execute {
            runCatching {
                db(app).insertOrThrow("events", null, ContentValues().apply {
                    put("time", time)
                    put("title", title)
                    put("summary", summary)
                    put("details", details)
                })
                changes.postValue(System.nanoTime())
            }.onFailure { Log.e("OrganizerHistory", "Could not save history", it) }
        }
    }

    fun file(context: Context, title: String, source: MediaItemObj, destination: MediaItemObj? = null, canUndo: Boolean = true) {
        // The media details describe the destination when one is given; moveUndo is filled only
        // when there is a destination and canUndo is true, otherwise it is JSON null.
        val item = destination ?: source
        val details = JSONObject()
            .put("kind", "organizer-file")
            .put("media", DuplicateActivityHistory.media(item).put("mime", item.mimeType ?: ""))
            .put("state", title)
            .put("moveUndo", if (destination != null && canUndo) JSONObject()
                .put("original", HistoryMoveUndo.media(source))
                .put("destination", HistoryMoveUndo.media(destination))
            else JSONObject.NULL)
            .toString()
        // The summary is the source folder alone, or both folders, e.g. source "DCIM" and
        // destination "Pictures/Trips" give "DCIM → Pictures/Trips".
        record(context, title, source.folderPath + if (destination != null) " → ${destination.folderPath}" else "", details)
    }

    private fun <T> read(context: Context, work: (SQLiteDatabase) -> T, done: (Result<T>) -> Unit) {
        val app = context.applicationContext
        // An exception thrown by work is captured in the Result rather than thrown, and done is
        // posted to the main thread either way.
        worker.execute { runCatching { work(db(app)) }.also { main.post { done(it) } } }
    }

    fun list(context: Context, done: (Result<List<DuplicateActivityHistory.Event>>) -> Unit) = list(context, 500, done)

    /**
     * Newest first, with id breaking ties between equal times; a limit of 0 or less is raised to
     * 1.
     */
    fun list(context: Context, limit: Int, done: (Result<List<DuplicateActivityHistory.Event>>) -> Unit) = read(context, { database ->
        val cursor = database.rawQuery("SELECT id,time,title,summary,details FROM events ORDER BY time DESC,id DESC LIMIT ?", arrayOf(limit.coerceAtLeast(1).toString()))
        cursor.use {
            buildList {
                while (it.moveToNext()) add(DuplicateActivityHistory.Event(it.getLong(0), it.getLong(1), it.getString(2), it.getString(3), it.getString(4)))
            }
        }
    }, done)

    fun details(context: Context, id: Long, done: (Result<String>) -> Unit) = read(context, { database ->
        val cursor = database.rawQuery("SELECT details FROM events WHERE id=?", arrayOf(id.toString()))
        // A missing id, e.g. after clear, yields the text "Record cleared" as a successful result,
        // not a failure.
        cursor.use { if (it.moveToFirst()) it.getString(0) else "Record cleared" }
    }, done)

    /**
     * Deletes every row, passes the number removed to done and signals observers.
     */
    fun clear(context: Context, done: (Result<Int>) -> Unit) = read(context, { database -> database.delete("events", null, null).also { changes.postValue(System.nanoTime()) } }, done)

    /**
     * Schema version 1; the details column holds the JSON built by file or whatever string was
     * passed to record.
     */
    private class Store(context: Context) : SQLiteOpenHelper(context, "organizer-history.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT,time INTEGER NOT NULL,title TEXT NOT NULL,summary TEXT NOT NULL,details TEXT NOT NULL)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
}
