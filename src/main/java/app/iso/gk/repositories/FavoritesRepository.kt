/*
 * Wraps the favorites DAO so every write first passes BackupReadOnly.allow, and insert and delete
 * then send a metadata-changed notice to the instant uploader. Insert and rename hold
 * FavoritePinPolicy.mediaLock across the whole sequence and purge the item's PinStore identity
 * before the DAO write. Delete takes no lock and purges nothing. Reads go straight to the DAO.
 */
package app.iso.gk.repositories

import android.content.Context
import androidx.lifecycle.LiveData
import app.iso.gk.database.FavoriteDAO
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.SyncInstantUpload
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.FavoritePinPolicy
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.PinStore
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.sync.withLock
import java.io.File
import javax.inject.Inject

class FavoritesRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val favoriteDAO: FavoriteDAO
) {
    val favorites: LiveData<List<MediaItemObj>>
        get() = favoriteDAO.favorites

    suspend fun isFavorite(mediaItemId: Long) = favoriteDAO.isFavorite(mediaItemId)

    suspend fun insert(mediaItemObj: MediaItemObj) {
        FavoritePinPolicy.mediaLock.withLock {
            if (!BackupReadOnly.allow(context)) return
            PinStore.purgeMedia(context, listOf(MediaArrivals.identity(mediaItemObj)))
            favoriteDAO.insert(mediaItemObj)
            favoriteChanged(mediaItemObj)
        }
    }

    suspend fun delete(mediaItemObj: MediaItemObj) {
        if (!BackupReadOnly.allow(context)) return
        favoriteDAO.delete(mediaItemObj)
        favoriteChanged(mediaItemObj)
    }

    // Tells the instant uploader that the item's file metadata changed.
    private fun favoriteChanged(item: MediaItemObj) {
        // Joins folderPath with nameRaw, falling back to name: "/a" and name "b.jpg" give
        // "/a/b.jpg". A null folderPath gives null, so an empty list is sent.
        val path = item.folderPath?.let { File(it, item.nameRaw ?: item.name).path }
        SyncInstantUpload.metadataChanged(context, listOfNotNull(path))
    }

    suspend fun updateRenamedFavorite(oldId: Long, updated: MediaItemObj) {
        FavoritePinPolicy.mediaLock.withLock {
            if (!BackupReadOnly.allow(context)) return
            // An old id that is not a favorite ends the call before any purge or write.
            if (!favoriteDAO.isFavorite(oldId)) return
            PinStore.purgeMedia(context, listOf(MediaArrivals.identity(updated)))
            favoriteDAO.updateRenamedFavorite(oldId, updated)
        }
    }
}
