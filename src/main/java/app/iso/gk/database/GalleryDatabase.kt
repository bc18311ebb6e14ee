/*
 * Declares the Room database at schema version 6 for favorite media items, favorite collections
 * and favorite mutations, with Uri columns handled by UriConverters and one DAO exposed for each
 * area.
 */
package app.iso.gk.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.model.MediaItemObj

@Database(entities = [MediaItemObj::class, FavoriteCollection::class, FavoriteMutation::class], version = 6)
@TypeConverters(UriConverters::class)
abstract class GalleryDatabase : RoomDatabase() {
    abstract val favoriteDAO: FavoriteDAO
    abstract val favoriteCollectionDAO: FavoriteCollectionDAO
    abstract val favoriteRecoveryDAO: FavoriteRecoveryDAO
}
