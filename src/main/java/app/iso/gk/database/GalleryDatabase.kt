package app.iso.gk.database

import androidx.room.RoomDatabase

/**
 * Room builds the concrete subclass. Each abstract val yields one DAO.
 */
abstract class GalleryDatabase : RoomDatabase() {
    abstract val favoriteDAO: FavoriteDAO
    abstract val favoriteCollectionDAO: FavoriteCollectionDAO
    abstract val favoriteRecoveryDAO: FavoriteRecoveryDAO
}
