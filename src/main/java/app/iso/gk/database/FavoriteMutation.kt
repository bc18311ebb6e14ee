/*
 * Stores, for each favorite id, its latest revision and the operation that set it.
 */
package app.iso.gk.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorite_mutations")
data class FavoriteMutation(
    @PrimaryKey val id: Long,
    val revision: String,
    val owner: String,
)
