/*
 * Stores favorite media items and favorite-mutation records in a Room database, reads back one
 * mutation by id, deletes a favorite by id, and runs recovery as a single transaction. Both insert
 * paths go through insert-or-replace adapters built once in the init block, and each one binds
 * entity fields to numbered placeholders. Every operation gets its connection from the shared __db
 * through a suspending helper. Writes ask for a writable transactional connection, while the
 * mutation lookup asks for a read-only one without a transaction. Uri values pass through
 * UriConverters before they are bound.
 */
package app.iso.gk.database

import android.net.Uri
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.iso.gk.model.MediaItemObj
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress", "LocalVariableName")
public class FavoriteRecoveryDAO_Impl public constructor(
    __db: RoomDatabase,
) : FavoriteRecoveryDAO {
    private val __db: RoomDatabase

    private val __insertAdapterOfMediaItemObj: EntityInsertAdapter<MediaItemObj>

    private val __insertAdapterOfFavoriteMutation: EntityInsertAdapter<FavoriteMutation>

    /**
     * The media adapter uses this converter to turn the Uri into a nullable string, and a null
     * result stores SQL NULL in the uri column.
     */
    private val __uriConverters: UriConverters = UriConverters()
    init {
        this.__db = __db
        this.__insertAdapterOfMediaItemObj = object : EntityInsertAdapter<MediaItemObj>() {
            protected override fun createQuery(): String {
                // With OR REPLACE, a row that conflicts with an existing key replaces the old row
                // instead of making insert throw.
                return "INSERT OR REPLACE INTO `favorites_table` (`id`,`uri`,`nameRaw`,`folderName`,`folderPath`,`size`,`mediaType`,`mimeType`,`duration`,`dateAdded`,`dateModified`,`timestampFavorite`,`name`,`favoriteCollectionId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            }

            // Placeholder indexes are 1-based and follow the column order of the query above, so
            // reordering one side without the other writes values into the wrong columns. Nullable
            // strings take an explicit bindNull branch.
            protected override fun bind(statement: SQLiteStatement, entity: MediaItemObj) {
                statement.bindLong(index = 1, value = entity.id)
                val _tmpUri: Uri? = entity.uri
                val _tmp: String? = __uriConverters.toString(_tmpUri)
                if (_tmp == null) {
                    statement.bindNull(index = 2)
                } else {
                    statement.bindText(index = 2, value = _tmp)
                }
                val _tmpNameRaw: String? = entity.nameRaw
                if (_tmpNameRaw == null) {
                    statement.bindNull(index = 3)
                } else {
                    statement.bindText(index = 3, value = _tmpNameRaw)
                }
                val _tmpFolderName: String? = entity.folderName
                if (_tmpFolderName == null) {
                    statement.bindNull(index = 4)
                } else {
                    statement.bindText(index = 4, value = _tmpFolderName)
                }
                val _tmpFolderPath: String? = entity.folderPath
                if (_tmpFolderPath == null) {
                    statement.bindNull(index = 5)
                } else {
                    statement.bindText(index = 5, value = _tmpFolderPath)
                }
                statement.bindLong(index = 6, value = entity.size)
                // mediaType is converted to Long because the integer binding takes a Long.
                statement.bindLong(index = 7, value = entity.mediaType.toLong())
                val _tmpMimeType: String? = entity.mimeType
                if (_tmpMimeType == null) {
                    statement.bindNull(index = 8)
                } else {
                    statement.bindText(index = 8, value = _tmpMimeType)
                }
                statement.bindLong(index = 9, value = entity.duration)
                statement.bindLong(index = 10, value = entity.dateAdded)
                statement.bindLong(index = 11, value = entity.dateModified)
                statement.bindLong(index = 12, value = entity.timestampFavorite)
                // name is bound with no null branch, unlike the other text columns.
                statement.bindText(index = 13, value = entity.name)
                val _tmpFavoriteCollectionId: String? = entity.favoriteCollectionId
                if (_tmpFavoriteCollectionId == null) {
                    statement.bindNull(index = 14)
                } else {
                    statement.bindText(index = 14, value = _tmpFavoriteCollectionId)
                }
            }
        }
        this.__insertAdapterOfFavoriteMutation = object : EntityInsertAdapter<FavoriteMutation>() {
            protected override fun createQuery(): String {
                // Because of OR REPLACE, recording a mutation for an id that already exists
                // overwrites its revision and owner.
                return "INSERT OR REPLACE INTO `favorite_mutations` (`id`,`revision`,`owner`) VALUES (?,?,?)"
            }

            protected override fun bind(statement: SQLiteStatement, entity: FavoriteMutation) {
                statement.bindLong(index = 1, value = entity.id)
                statement.bindText(index = 2, value = entity.revision)
                statement.bindText(index = 3, value = entity.owner)
            }
        }
    }

    public override suspend fun insert(mediaItemObj: MediaItemObj): Unit = performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __insertAdapterOfMediaItemObj.insert(_connection, mediaItemObj)
    }

    public override suspend fun recordMutation(`value`: FavoriteMutation): Unit = performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __insertAdapterOfFavoriteMutation.insert(_connection, `value`)
    }

    // Runs the interface's recovery logic inside a single transaction.
    public override suspend fun recoverMutation(
        id: Long,
        expected: String?,
        operation: String,
        desired: MediaItemObj?,
    ): Unit = performInTransactionSuspending(__db) {
        // The qualified super call reaches the interface's default body; an unqualified call here
        // would recurse into this override. The surrounding transaction makes the reads and writes
        // of that body commit or roll back together.
        super@FavoriteRecoveryDAO_Impl.recoverMutation(id, expected, operation, desired)
    }

    public override suspend fun mutation(id: Long): FavoriteMutation? {
        val _sql: String = "SELECT * FROM favorite_mutations WHERE id = ?"
        // A single SELECT needs no transaction, so a read-only connection is enough.
        return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(index = _argIndex, value = id)
                // Columns are looked up by name, so SELECT * works whatever the table's column
                // order is. A missing column throws instead of reading the wrong index.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _result: FavoriteMutation?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRevision: String
                    _tmpRevision = _stmt.getText(_columnIndexOfRevision)
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    _result = FavoriteMutation(id = _tmpId, revision = _tmpRevision, owner = _tmpOwner)
                } else {
                    _result = null
                }
                _result
            } finally {
                // Closing in finally releases the statement even when binding or reading throws.
                _stmt.close()
            }
        }
    }

    public override suspend fun removeById(id: Long) {
        val _sql: String = "DELETE FROM favorites_table WHERE id = ?"
        return performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(index = _argIndex, value = id)
                // One step runs the delete. No affected-row count is returned, so an id with no
                // row leaves the table unchanged and reports nothing.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * The list is empty, so no converter instances have to be supplied from outside.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
