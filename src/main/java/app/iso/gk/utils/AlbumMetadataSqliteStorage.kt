/*
 * Persists album metadata as one SQLite row holding a format version, the revision and JSON arrays
 * of favorite and pinned paths. A one-row flag records whether state was ever written. The
 * constructor forces a rollback journal and FULL synchronous commits, creates both tables in a new
 * file and validates the flag row, closing the database if any step fails. write replaces the
 * state row and sets the flag in one transaction. That lets read tell a first run (no row, flag 0)
 * from lost data (no row, flag 1) and treat any other mismatch as damage.
 */
package app.iso.gk.utils

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import java.io.Closeable
import java.io.File
import java.io.IOException

internal class AlbumMetadataSqliteStorage(file: File) : AlbumMetadataStorage, Closeable {
    /**
     * Captured before openDatabase creates the file, so a new database can be told from an
     * existing one.
     */
    private val existed = file.exists()
    private val database = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.CREATE_IF_NECESSARY) { }

    init {
        try {
            database.disableWriteAheadLogging()
            database.rawQuery("PRAGMA journal_mode=DELETE", null).use {
                // Startup fails if SQLite did not switch to DELETE journal mode.
                check(it.moveToFirst() && "delete".equals(it.getString(0), ignoreCase = true)) { "Could not configure durable album storage" }
            }
            database.execSQL("PRAGMA synchronous=FULL")
            if (!existed) {
                // Both tables and the flag row are created together or not at all.
                database.beginTransaction()
                try {
                    database.execSQL(
                        "CREATE TABLE album_state (id INTEGER PRIMARY KEY CHECK(id=1), version INTEGER NOT NULL, " +
                            "revision INTEGER NOT NULL CHECK(revision>=0), favorites TEXT NOT NULL, pins TEXT NOT NULL)"
                    )
                    database.execSQL(
                        "CREATE TABLE album_initialization (id INTEGER PRIMARY KEY CHECK(id=1), initialized INTEGER NOT NULL CHECK(initialized IN (0,1)))"
                    )
                    database.execSQL("INSERT INTO album_initialization VALUES(1,0)")
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
            initialized()
        } catch (exception: Exception) {
            // The caller never gets this object when the constructor throws, so the connection is
            // closed here.
            database.close()
            throw exception
        }
    }

    private fun initialized(): Boolean = database.rawQuery(
        "SELECT initialized FROM album_initialization WHERE id=1",
        null
    ).use { cursor ->
        if (!cursor.moveToFirst()) throw IOException("Album metadata initialization record is missing; repair is required")
        val value = cursor.getInt(0)
        // Only 0 and 1 are accepted; any other value is reported as an IOException.
        if (value !in 0..1) throw IOException("Invalid album metadata initialization record")
        value == 1
    }

    override fun read(): AlbumMetadataState? = database.rawQuery(
        "SELECT version,revision,favorites,pins FROM album_state WHERE id=1",
        null
    ).use { cursor ->
        if (!cursor.moveToFirst()) {
            // No row with flag 0 means nothing was ever saved; null lets the repository migrate
            // legacy data.
            if (initialized()) throw IOException("Album metadata state is missing; restore or repair is required")
            return null
        }
        // write sets the row and the flag in one transaction, so a row with flag 0 counts as
        // damage.
        if (!initialized()) throw IOException("Album metadata initialization is inconsistent; repair is required")
        // Version 1 is the only format write produces; this check sits outside the try, so its
        // message is not wrapped.
        if (cursor.getInt(0) != 1) throw IOException("Unsupported album metadata version")
        try {
            val favorites = parseStrings(cursor.getString(2))
            // Favorites must be unique here, while duplicate pins are accepted as stored.
            require(favorites.distinct().size == favorites.size) { "Duplicate album favorites" }
            AlbumMetadataState(
                cursor.getLong(1),
                favorites.toSet(),
                parseStrings(cursor.getString(3))
            )
        } catch (exception: Exception) {
            // Parse and validation failures become IOException, and the stored row is left
            // untouched.
            throw IOException("Album metadata could not be read; saved data was retained", exception)
        }
    }

    private fun parseStrings(raw: String): List<String> {
        val array = JSONArray(raw)
        // Any element that is not a JSON string, such as null or a number, is rejected; malformed
        // text already fails in the JSONArray constructor.
        return List(array.length()) { index ->
            (array.get(index) as? String) ?: throw IllegalArgumentException("Invalid album metadata path")
        }
    }

    @Throws(IOException::class)
    override fun write(state: AlbumMetadataState) {
        database.beginTransaction()
        try {
            // Refuse to write unless the connection is still configured for durable commits.
            database.rawQuery("PRAGMA synchronous", null).use {
                // SQLite reports synchronous FULL as 2.
                check(it.moveToFirst() && it.getInt(0) == 2) { "Album storage requires FULL synchronization" }
            }
            database.rawQuery("PRAGMA journal_mode", null).use {
                check(it.moveToFirst() && "delete".equals(it.getString(0), ignoreCase = true)) { "Album storage requires a durable rollback journal" }
            }
            val values = ContentValues().apply {
                put("id", 1)
                put("version", 1)
                put("revision", state.revision)
                put("favorites", JSONArray(state.favorites.toList()).toString())
                put("pins", JSONArray(state.pins).toString())
            }
            // CONFLICT_REPLACE overwrites the single id=1 row; -1 means the insert failed.
            if (database.insertWithOnConflict("album_state", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                throw IOException("Could not save album metadata")
            }
            // Setting the flag in the same transaction ties it to the state row.
            database.execSQL("UPDATE album_initialization SET initialized=1 WHERE id=1")
            check(initialized()) { "Album initialization could not be saved" }
            // Any throw above skips this line, so endTransaction rolls back both the row and the
            // flag.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    override fun close() = database.close()
}
