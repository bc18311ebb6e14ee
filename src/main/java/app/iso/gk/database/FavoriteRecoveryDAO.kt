/*
 * Applies a prepared favorite change at most once. recoverMutation compares the stored revision
 * with the expected one, removes or writes the favorite, then stamps the revision row with the
 * operation as owner.
 */
package app.iso.gk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import app.iso.gk.model.MediaItemObj
import java.util.UUID

@Dao
interface FavoriteRecoveryDAO {
    @Query("SELECT * FROM favorite_mutations WHERE id = :id")
    suspend fun mutation(id: Long): FavoriteMutation?

    @Query("DELETE FROM favorites_table WHERE id = :id")
    suspend fun removeById(id: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(mediaItemObj: MediaItemObj)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun recordMutation(value: FavoriteMutation)

    @Transaction
    suspend fun recoverMutation(
        id: Long,
        expected: String?,
        operation: String,
        desired: MediaItemObj?,
    ) {
        val current = mutation(id)
        // Already applied by this operation
        if (current?.owner == operation) return
        // A null expected means no revision row may exist. A mismatch throws, which rolls back the
        // transaction.
        check(current?.revision == expected) {
            "Favorite changed after recycle recovery was prepared; newer selection retained"
        }
        if (desired == null) removeById(id) else {
            check(desired.id == id)
            insert(desired)
        }
        // This must run after the write, because the favorites_table triggers reset owner to
        // empty. The stamp lets a retry return early.
        recordMutation(FavoriteMutation(id, UUID.randomUUID().toString(), operation))
    }
}
