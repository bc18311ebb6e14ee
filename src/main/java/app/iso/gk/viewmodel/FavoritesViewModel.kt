/*
 * Manages favourited media items and user-named favourite collections for the UI. Favourite reads
 * and writes go through FavoritesRepository, while collection reads and writes go straight to
 * FavoriteCollectionDAO. Each list is exposed as LiveData for observers to watch. Collection
 * create, rename, delete and move are suspend functions, so callers wait for them and see their
 * exceptions. The remaining writes launch in viewModelScope and are cancelled when the ViewModel
 * is cleared.
 */
package app.iso.gk.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.iso.gk.database.FavoriteCollectionDAO
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.FavoriteCollectionNames
import java.util.UUID
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@HiltViewModel
class FavoritesViewModel @Inject constructor(
    private val favoritesRepository: FavoritesRepository,
    private val collectionsDAO: FavoriteCollectionDAO
) : ViewModel() {

    val favorites: LiveData<List<MediaItemObj>> = favoritesRepository.favorites

    val collections: LiveData<List<FavoriteCollection>> = collectionsDAO.observe()
    /**
     * The name is checked before anything is written, so an invalid name throws
     * IllegalArgumentException from require and stores nothing. The new collection gets a random
     * UUID as its id, the cleaned name, a key derived from the raw name and the current time. The
     * id is returned so the caller can use the new collection at once.
     */
    suspend fun createCollection(name: String): String {
        require(FavoriteCollectionNames.valid(name)) { "Use 1–80 characters and a name other than Uncollected" }
        val id = UUID.randomUUID().toString()
        collectionsDAO.append(FavoriteCollection(id, FavoriteCollectionNames.clean(name), FavoriteCollectionNames.key(name), System.currentTimeMillis()))
        return id
    }
    /**
     * Applies the same name check as createCollection, then stores the cleaned name and its key.
     */
    suspend fun renameCollection(id: String, name: String) { require(FavoriteCollectionNames.valid(name)) { "Use 1–80 characters and a name other than Uncollected" }; collectionsDAO.rename(id, FavoriteCollectionNames.clean(name), FavoriteCollectionNames.key(name)) }
    /**
     * Runs without waiting, unlike the suspend calls, so errors do not reach the caller.
     */
    fun reorderCollections(ids: List<String>) = viewModelScope.launch { collectionsDAO.reorder(ids) }
    suspend fun deleteCollection(id: String) = collectionsDAO.delete(id)
    suspend fun moveToCollection(ids: List<Long>, id: String?) = collectionsDAO.move(ids, id)
    fun collapseCollection(id: String, collapsed: Boolean) = viewModelScope.launch { collectionsDAO.collapse(id, collapsed) }
    fun collapseAllCollections(collapsed: Boolean) = viewModelScope.launch { collectionsDAO.collapseAll(collapsed) }

    /**
     * Looks up the stored state by id first. On insert, the timestamp is written onto the caller's
     * own object.
     */
    fun toggleFavorite(mediaItemObj: MediaItemObj): Job {
        return viewModelScope.launch {
            val isFavorite = favoritesRepository.isFavorite(mediaItemObj.id)
            if (isFavorite) {
                favoritesRepository.delete(mediaItemObj)
            } else {
                mediaItemObj.timestampFavorite = System.currentTimeMillis()
                favoritesRepository.insert(mediaItemObj)
            }
        }
    }

    /**
     * Never deletes, and an existing favourite keeps its original timestamp.
     */
    fun ensureFavorite(mediaItemObj: MediaItemObj): Job {
        return viewModelScope.launch {
            if (!favoritesRepository.isFavorite(mediaItemObj.id)) {
                mediaItemObj.timestampFavorite = System.currentTimeMillis()
                favoritesRepository.insert(mediaItemObj)
            }
        }
    }

    /**
     * Items run one after another in a single coroutine. Items already in the requested state are
     * skipped.
     */
    fun setMusicFavorites(items: List<MediaItemObj>, favorite: Boolean) = viewModelScope.launch {
        for (item in items) {
            val isFavorite = favoritesRepository.isFavorite(item.id)
            when {
                favorite && !isFavorite -> favoritesRepository.insert(item.copy(timestampFavorite = System.currentTimeMillis()))
                !favorite && isFavorite -> favoritesRepository.delete(item)
            }
        }
    }

    /**
     * Inserts without checking whether the item is already a favourite.
     */
    fun insertFavorite(mediaItemObj: MediaItemObj): Job {
        return viewModelScope.launch {
            mediaItemObj.timestampFavorite = System.currentTimeMillis()
            favoritesRepository.insert(mediaItemObj)
        }
    }
    /**
     * Returns no Job, so callers cannot wait for the delete to finish.
     */
    fun deleteFavorite(mediaItemObj: MediaItemObj) {
        viewModelScope.launch {
            val isFavorite = favoritesRepository.isFavorite(mediaItemObj.id)
            if (isFavorite) {
                favoritesRepository.delete(mediaItemObj)
            }
        }
    }
}
