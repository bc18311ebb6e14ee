package app.iso.gk.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Durable folder-like Favorites container metadata. */
@Entity(tableName = "favorite_collections", indices = [Index(value = ["normalizedName"], unique = true)])
data class FavoriteCollection(
    @PrimaryKey val id: String,
    val name: String,
    val normalizedName: String,
    val createdAt: Long,
    val collapsed: Boolean = false,
    @ColumnInfo(defaultValue = "0") val sortOrder: Long = 0,
)
