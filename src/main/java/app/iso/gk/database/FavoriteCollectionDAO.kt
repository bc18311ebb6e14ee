package app.iso.gk.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import app.iso.gk.model.FavoriteCollection

@Dao
interface FavoriteCollectionDAO {

    @Query("SELECT * FROM favorite_collections ORDER BY sortOrder ASC, createdAt ASC")
    fun observe(): LiveData<List<FavoriteCollection>>

    @Query("SELECT * FROM favorite_collections ORDER BY sortOrder ASC, createdAt ASC")
    suspend fun all(): List<FavoriteCollection>

    /**
     * A name already taken (same normalizedName) fails on the unique index and stores nothing.
     */
    @Insert
    suspend fun insert(collection: FavoriteCollection)

    @Query("SELECT MAX(sortOrder) FROM favorite_collections")
    suspend fun lastSortOrder(): Long?

    // Placed after the last collection; with no collections it gets 0.
    @Transaction
    suspend fun append(collection: FavoriteCollection) {
        insert(collection.copy(sortOrder = (lastSortOrder() ?: -1L) + 1L))
    }

    @Query("UPDATE favorite_collections SET name = :name, normalizedName = :normalizedName WHERE id = :id")
    suspend fun rename(id: String, name: String, normalizedName: String)

    @Query("UPDATE favorite_collections SET sortOrder = :sortOrder WHERE id = :id")
    suspend fun setSortOrder(id: String, sortOrder: Long)

    // Ids not stored as collections are skipped; each stored one takes its index in the list.
    @Transaction
    suspend fun reorder(ids: List<String>) {
        ids.forEachIndexed { index, id -> setSortOrder(id, index.toLong()) }
    }

    @Query("UPDATE favorites_table SET favoriteCollectionId = NULL WHERE favoriteCollectionId = :id")
    suspend fun releaseFavorites(id: String)

    @Query("DELETE FROM favorite_collections WHERE id = :id")
    suspend fun remove(id: String)

    // Its favorites return to Uncollected; no favorite is deleted.
    @Transaction
    suspend fun delete(id: String) {
        releaseFavorites(id)
        remove(id)
    }

    @Query("UPDATE favorites_table SET favoriteCollectionId = :id WHERE id IN (:ids)")
    suspend fun move(ids: List<Long>, id: String?)

    @Query("UPDATE favorite_collections SET collapsed = :collapsed WHERE id = :id")
    suspend fun collapse(id: String, collapsed: Boolean)

    @Query("UPDATE favorite_collections SET collapsed = :collapsed")
    suspend fun collapseAll(collapsed: Boolean)
}
