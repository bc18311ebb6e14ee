/*
 * Room access to favorites_table. Reads sort by timestampFavorite, then name, and come either as
 * observed LiveData or as one-off suspend lists. updateRenamedFavorite runs find, delete and
 * insert in one transaction, so a renamed item keeps its old position and collection.
 */
package app.iso.gk.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import app.iso.gk.model.MediaItemObj

@Dao
interface FavoriteDAO {

    /**
     * Return as LiveData. RoomDB thus watches for changes.
     */
    @get:Query( "SELECT * FROM favorites_table ORDER BY timestampFavorite ASC, " +
            "name ASC" )
    val favorites: LiveData<List<MediaItemObj>>

    /**
     * A row with the same id is overwritten instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(mediaItemObj: MediaItemObj)

    @Query("SELECT * FROM favorites_table WHERE id = :id")
    suspend fun find(id: Long): MediaItemObj?

    /**
     * For a Widget.
     */
    @Query( "SELECT * FROM favorites_table ORDER BY timestampFavorite ASC, name ASC")
    suspend fun widgetFavorites(): MutableList<MediaItemObj>

    @Query( "SELECT * FROM favorites_table ORDER BY timestampFavorite ASC, name ASC")
    suspend fun all(): MutableList<MediaItemObj>

    @Query( "SELECT EXISTS(SELECT 1 FROM favorites_table WHERE id = :mediaItemId)")
    suspend fun isFavorite(mediaItemId: Long): Boolean
    // Deleting
    @Delete
    suspend fun delete(mediaItemObj: MediaItemObj)

    // Re-inserts the renamed item, keeping the favorite timestamp and collection of the old entry
    @Transaction
    suspend fun updateRenamedFavorite(oldId: Long, updated: MediaItemObj) {
        // If the old entry is not stored, nothing is inserted, so renaming a non-favorite never
        // adds it.
        val existing = find(oldId) ?: return
        // With an unchanged id, the REPLACE insert below overwrites the row, so the old row only
        // needs removing when the id changed.
        if (oldId != updated.id) delete(existing)
        insert(
            updated.copy(
                timestampFavorite = existing.timestampFavorite,
                favoriteCollectionId = existing.favoriteCollectionId,
            )
        )
    }
}
