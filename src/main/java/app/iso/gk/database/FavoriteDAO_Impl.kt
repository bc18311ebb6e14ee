/*
 * Maps favorites_table rows to MediaItemObj in both directions. Inserts use an INSERT OR REPLACE
 * adapter, deletes use an adapter keyed by id, and every read builds items with readRow, which
 * finds columns by name and turns the stored uri text back into a Uri through UriConverters. The
 * favorites property, widgetFavorites and all share one query and order: favorites is LiveData
 * that queries again on each change to the table, and the other two read once.
 */
package app.iso.gk.database

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.iso.gk.model.MediaItemObj
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress", "LocalVariableName")
public class FavoriteDAO_Impl public constructor(
    __db: RoomDatabase,
) : FavoriteDAO {
    private val __db: RoomDatabase

    private val __insertAdapterOfMediaItemObj: EntityInsertAdapter<MediaItemObj>

    private val __deleteAdapterOfMediaItemObj: EntityDeleteOrUpdateAdapter<MediaItemObj>

    /**
     * One converter instance serves both directions of the uri column.
     */
    private val __uriConverters: UriConverters = UriConverters()
    init {
        this.__db = __db
        this.__insertAdapterOfMediaItemObj = object : EntityInsertAdapter<MediaItemObj>() {
            // OR REPLACE: inserting an id that is already stored replaces that row instead of
            // failing, so favoriting an item twice leaves one row holding the newer values.
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `favorites_table` (`id`,`uri`,`nameRaw`,`folderName`,`folderPath`,`size`,`mediaType`,`mimeType`,`duration`,`dateAdded`,`dateModified`,`timestampFavorite`,`name`,`favoriteCollectionId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Positions 1 to 14 follow the column list above, and the nullable text columns go
            // through bindNullableText.
            protected override fun bind(statement: SQLiteStatement, entity: MediaItemObj) {
                statement.bindLong(index = 1, value = entity.id)
                // A uri that the converter turns into null is stored as NULL.
                val _tmp: String? = __uriConverters.toString(entity.uri)
                if (_tmp == null) statement.bindNull(index = 2) else statement.bindText(index = 2, value = _tmp)
                bindNullableText(statement, 3, entity.nameRaw)
                bindNullableText(statement, 4, entity.folderName)
                bindNullableText(statement, 5, entity.folderPath)
                statement.bindLong(index = 6, value = entity.size)
                statement.bindLong(index = 7, value = entity.mediaType.toLong())
                bindNullableText(statement, 8, entity.mimeType)
                statement.bindLong(index = 9, value = entity.duration)
                statement.bindLong(index = 10, value = entity.dateAdded)
                statement.bindLong(index = 11, value = entity.dateModified)
                statement.bindLong(index = 12, value = entity.timestampFavorite)
                // name is bound as non-null text, and readRow reads it back with !!.
                statement.bindText(index = 13, value = entity.name)
                bindNullableText(statement, 14, entity.favoriteCollectionId)
            }
        }
        // Deletes by id only; the item's other fields are not used.
        this.__deleteAdapterOfMediaItemObj = object : EntityDeleteOrUpdateAdapter<MediaItemObj>() {
            protected override fun createQuery(): String = "DELETE FROM `favorites_table` WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: MediaItemObj) {
                statement.bindLong(index = 1, value = entity.id)
            }
        }
    }

    /**
     * SQLiteStatement has separate binders for null and text, so every nullable column needs this
     * choice.
     */
    private fun bindNullableText(statement: SQLiteStatement, index: Int, value: String?) {
        if (value == null) statement.bindNull(index) else statement.bindText(index, value)
    }

    /**
     * The getter builds a new LiveData on each access; the oldest favorite comes first, and name
     * breaks ties.
     */
    public override val favorites: LiveData<List<MediaItemObj>>
        get() {
            val _sql: String = "SELECT * FROM favorites_table ORDER BY timestampFavorite ASC, name ASC"
            return __db.invalidationTracker.createLiveData(arrayOf("favorites_table"), false) { _connection ->
                readAll(_connection, _sql)
            }
        }

    public override suspend fun insert(mediaItemObj: MediaItemObj): Unit = performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __insertAdapterOfMediaItemObj.insert(_connection, mediaItemObj)
    }

    /**
     * Removes the row with the item's id; an id that is not stored deletes nothing.
     */
    public override suspend fun delete(mediaItemObj: MediaItemObj): Unit = performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __deleteAdapterOfMediaItemObj.handle(_connection, mediaItemObj)
    }

    // Runs the interface's rename logic inside a single transaction, so the delete and the insert
    // commit or roll back together.
    public override suspend fun updateRenamedFavorite(oldId: Long, updated: MediaItemObj): Unit = performInTransactionSuspending(__db) {
        super@FavoriteDAO_Impl.updateRenamedFavorite(oldId, updated)
    }

    /**
     * Reads only the first row; returns null when no favorite has this id.
     */
    public override suspend fun find(id: Long): MediaItemObj? {
        val _sql: String = "SELECT * FROM favorites_table WHERE id = ?"
        return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindLong(index = 1, value = id)
                if (_stmt.step()) readRow(_stmt) else null
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Same query and order as favorites, read once.
     */
    public override suspend fun widgetFavorites(): MutableList<MediaItemObj> {
        val _sql: String = "SELECT * FROM favorites_table ORDER BY timestampFavorite ASC, name ASC"
        return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
            readAll(_connection, _sql)
        }
    }

    public override suspend fun all(): MutableList<MediaItemObj> {
        val _sql: String = "SELECT * FROM favorites_table ORDER BY timestampFavorite ASC, name ASC"
        return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
            readAll(_connection, _sql)
        }
    }

    /**
     * EXISTS yields one row holding 0 or 1, and a nonzero value means the id is stored.
     */
    public override suspend fun isFavorite(mediaItemId: Long): Boolean {
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorites_table WHERE id = ?)"
        return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindLong(index = 1, value = mediaItemId)
                _stmt.step() && _stmt.getLong(0) != 0L
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Maps rows in query order; an empty table gives an empty list.
     */
    private fun readAll(_connection: SQLiteConnection, _sql: String): MutableList<MediaItemObj> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            val _result: MutableList<MediaItemObj> = mutableListOf()
            while (_stmt.step()) _result.add(readRow(_stmt))
            return _result
        } finally {
            _stmt.close()
        }
    }

    /**
     * Reads the current row of a SELECT * over favorites_table; columns are looked up by name.
     */
    private fun readRow(_stmt: SQLiteStatement): MediaItemObj {
        // Looks up the column index by name on each call, and a NULL value comes back as null.
        fun text(name: String): String? = getColumnIndexOrThrow(_stmt, name).let { if (_stmt.isNull(it)) null else _stmt.getText(it) }
        fun long(name: String): Long = _stmt.getLong(getColumnIndexOrThrow(_stmt, name))
        // The stored text is turned back into a Uri, and a NULL uri column passes null to the
        // converter.
        val _tmpUri: Uri? = __uriConverters.fromString(text("uri"))
        // mediaType is narrowed back to Int to mirror the toLong in bind, and the !! on name
        // throws if a row holds a NULL name.
        return MediaItemObj(
            id = long("id"),
            uri = _tmpUri,
            nameRaw = text("nameRaw"),
            folderName = text("folderName"),
            folderPath = text("folderPath"),
            size = long("size"),
            mediaType = long("mediaType").toInt(),
            mimeType = text("mimeType"),
            duration = long("duration"),
            dateAdded = long("dateAdded"),
            dateModified = long("dateModified"),
            timestampFavorite = long("timestampFavorite"),
            name = text("name")!!,
            favoriteCollectionId = text("favoriteCollectionId"),
        )
    }

    /**
     * Reports no type converters from this class; the uri column is handled by the UriConverters
     * instance held above.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
