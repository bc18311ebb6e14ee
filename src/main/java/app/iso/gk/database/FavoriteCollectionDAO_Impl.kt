/*
 * Runs each favorite-collection query on the connection that performSuspending or the invalidation
 * tracker provides. Reads go through readAll, which maps every row of a SELECT * to
 * FavoriteCollection by column name. Single writes go through write, which prepares, binds, steps
 * once and closes the statement. The interface's default methods append, reorder and delete run
 * inside performInTransactionSuspending, so their several statements commit or roll back as one.
 * observe returns LiveData whose query runs again whenever favorite_collections is invalidated.
 */
package app.iso.gk.database

import androidx.lifecycle.LiveData
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.iso.gk.model.FavoriteCollection
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress", "LocalVariableName")
public class FavoriteCollectionDAO_Impl public constructor(
    __db: RoomDatabase,
) : FavoriteCollectionDAO {
    /**
     * The database every statement runs against; set once in init.
     */
    private val __db: RoomDatabase

    /**
     * Built once in init and reused for every insert.
     */
    private val __insertAdapterOfFavoriteCollection: EntityInsertAdapter<FavoriteCollection>
    init {
        this.__db = __db
        this.__insertAdapterOfFavoriteCollection = object : EntityInsertAdapter<FavoriteCollection>() {
            // Plain INSERT aborts on a taken id or normalizedName instead of replacing that row.
            protected override fun createQuery(): String =
                "INSERT INTO `favorite_collections` (`id`,`name`,`normalizedName`,`createdAt`,`collapsed`,`sortOrder`) VALUES (?,?,?,?,?,?)"

            // Bind positions 1 to 6 follow the column list in createQuery, and collapsed is stored
            // as 1 or 0.
            protected override fun bind(statement: SQLiteStatement, entity: FavoriteCollection) {
                statement.bindText(index = 1, value = entity.id)
                statement.bindText(index = 2, value = entity.name)
                statement.bindText(index = 3, value = entity.normalizedName)
                statement.bindLong(index = 4, value = entity.createdAt)
                statement.bindLong(index = 5, value = if (entity.collapsed) 1L else 0L)
                statement.bindLong(index = 6, value = entity.sortOrder)
            }
        }
    }

    /**
     * The false argument means the query does not run in a transaction; rows come in sortOrder
     * order, with createdAt breaking ties.
     */
    public override fun observe(): LiveData<List<FavoriteCollection>> {
        val _sql: String = "SELECT * FROM favorite_collections ORDER BY sortOrder ASC, createdAt ASC"
        return __db.invalidationTracker.createLiveData(arrayOf("favorite_collections"), false) { _connection ->
            readAll(_connection, _sql)
        }
    }

    /**
     * Same query and order as observe, read once on a read-only connection.
     */
    public override suspend fun all(): List<FavoriteCollection> {
        val _sql: String = "SELECT * FROM favorite_collections ORDER BY sortOrder ASC, createdAt ASC"
        return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
            readAll(_connection, _sql)
        }
    }

    /**
     * Runs in a write transaction; an exception from the adapter reaches the caller, and when
     * called from append it rolls that transaction back too.
     */
    public override suspend fun insert(collection: FavoriteCollection): Unit = performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __insertAdapterOfFavoriteCollection.insert(_connection, collection)
    }

    public override suspend fun lastSortOrder(): Long? {
        val _sql: String = "SELECT MAX(sortOrder) FROM favorite_collections"
        return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // Both an empty result and a NULL column give null; otherwise this is the largest
            // sortOrder, for example 4 when orders 0 to 4 exist.
            try {
                // MAX over no rows gives one NULL row.
                if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The interface's append reads the maximum and inserts inside this one transaction, so the
     * read and the insert commit together or not at all.
     */
    public override suspend fun append(collection: FavoriteCollection): Unit = performInTransactionSuspending(__db) {
        super@FavoriteCollectionDAO_Impl.append(collection)
    }

    /**
     * Binds in SQL order: name at 1, normalizedName at 2, id at 3. An unknown id changes no row,
     * and the unique index on normalizedName that guards insert applies here as well.
     */
    public override suspend fun rename(id: String, name: String, normalizedName: String): Unit =
        write("UPDATE favorite_collections SET name = ?, normalizedName = ? WHERE id = ?") { _stmt ->
            _stmt.bindText(index = 1, value = name)
            _stmt.bindText(index = 2, value = normalizedName)
            _stmt.bindText(index = 3, value = id)
        }

    /**
     * An unknown id matches no row and changes nothing; this is how reorder skips such ids.
     */
    public override suspend fun setSortOrder(id: String, sortOrder: Long): Unit =
        write("UPDATE favorite_collections SET sortOrder = ? WHERE id = ?") { _stmt ->
            _stmt.bindLong(index = 1, value = sortOrder)
            _stmt.bindText(index = 2, value = id)
        }

    /**
     * All setSortOrder calls for the list commit together; for example [b, a] gives b order 0 and
     * a order 1.
     */
    public override suspend fun reorder(ids: List<String>): Unit = performInTransactionSuspending(__db) {
        super@FavoriteCollectionDAO_Impl.reorder(ids)
    }

    /**
     * Clears the link on every favorite that points to this collection; the favorites themselves
     * stay.
     */
    public override suspend fun releaseFavorites(id: String): Unit =
        write("UPDATE favorites_table SET favoriteCollectionId = NULL WHERE favoriteCollectionId = ?") { _stmt ->
            _stmt.bindText(index = 1, value = id)
        }

    public override suspend fun remove(id: String): Unit =
        write("DELETE FROM favorite_collections WHERE id = ?") { _stmt ->
            _stmt.bindText(index = 1, value = id)
        }

    /**
     * Releasing the favorites and removing the collection happen in one transaction, so either
     * both apply or neither does.
     */
    public override suspend fun delete(id: String): Unit = performInTransactionSuspending(__db) {
        super@FavoriteCollectionDAO_Impl.delete(id)
    }

    public override suspend fun move(ids: List<Long>, id: String?) {
        // One placeholder per id, after the collection id at index 1.
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("UPDATE favorites_table SET favoriteCollectionId = ? WHERE id IN (")
        appendPlaceholders(_stringBuilder, ids.size)
        _stringBuilder.append(")")
        // Ids bind from position 2: for ids [7, 9] the SQL ends in IN (?,?), and 7 and 9 go to
        // positions 2 and 3.
        return write(_stringBuilder.toString()) { _stmt ->
            if (id == null) _stmt.bindNull(index = 1) else _stmt.bindText(index = 1, value = id)
            ids.forEachIndexed { index, value -> _stmt.bindLong(index = index + 2, value = value) }
        }
    }

    /**
     * Stored as 1 or 0, matching readAll, which maps any nonzero value to true.
     */
    public override suspend fun collapse(id: String, collapsed: Boolean): Unit =
        write("UPDATE favorite_collections SET collapsed = ? WHERE id = ?") { _stmt ->
            _stmt.bindLong(index = 1, value = if (collapsed) 1L else 0L)
            _stmt.bindText(index = 2, value = id)
        }

    /**
     * There is no WHERE clause, so every collection gets the same state.
     */
    public override suspend fun collapseAll(collapsed: Boolean): Unit =
        write("UPDATE favorite_collections SET collapsed = ?") { _stmt ->
            _stmt.bindLong(index = 1, value = if (collapsed) 1L else 0L)
        }

    /**
     * Runs one bound write statement in a write transaction.
     */
    private suspend fun write(_sql: String, bind: (SQLiteStatement) -> Unit): Unit =
        performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // bind runs before the single step, which is enough for an UPDATE or DELETE; finally
            // closes the statement even when binding or stepping throws.
            try {
                bind(_stmt)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }

    /**
     * Column indexes are found by name once, before stepping, so the mapping does not depend on
     * column order; a missing column throws.
     */
    private fun readAll(_connection: SQLiteConnection, _sql: String): List<FavoriteCollection> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
            val _columnIndexOfNormalizedName: Int = getColumnIndexOrThrow(_stmt, "normalizedName")
            val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
            val _columnIndexOfCollapsed: Int = getColumnIndexOrThrow(_stmt, "collapsed")
            val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
            val _result: MutableList<FavoriteCollection> = mutableListOf()
            while (_stmt.step()) {
                _result.add(
                    FavoriteCollection(
                        id = _stmt.getText(_columnIndexOfId),
                        name = _stmt.getText(_columnIndexOfName),
                        normalizedName = _stmt.getText(_columnIndexOfNormalizedName),
                        createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
                        collapsed = _stmt.getLong(_columnIndexOfCollapsed) != 0L,
                        sortOrder = _stmt.getLong(_columnIndexOfSortOrder),
                    )
                )
            }
            return _result
        } finally {
            _stmt.close()
        }
    }

    /**
     * Reports no type converters, since every column maps directly to text, a number or a boolean.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
