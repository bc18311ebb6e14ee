/*
 * Keeps pinned media in step with the favorites table and hands back the pinned album keys. Under
 * mediaLock, it gets every favorite from the DAO, maps each to its MediaArrivals identity and
 * passes that set to PinStore.purgeMedia. It then reads the album keys from settings. The lock
 * makes reconcile calls run one at a time, so one pass's purge and read don't interleave with
 * another's.
 */
package app.iso.gk.utils

import android.content.Context

import app.iso.gk.database.FavoriteDAO

import dagger.hilt.android.EntryPointAccessors

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Reconciles pinned media with the current favorites. */
object FavoritePinPolicy {
    internal val mediaLock = Mutex()
    internal val albumLock = Any()

    /**
     * Resolves the DAO through the RecycleMediaState.Access Hilt entry point, using the
     * application context.
     */
    internal fun dao(context: Context): FavoriteDAO = EntryPointAccessors
        .fromApplication(context.applicationContext, RecycleMediaState.Access::class.java)
        .recycleFavoriteDao()

    suspend fun reconcile(context: Context): Set<String> {
        return mediaLock.withLock {
            val favorites = dao(context).all().map { MediaArrivals.identity(it) }
            PinStore.purgeMedia(context, favorites)
            SettingsSharedPrefs.getPinnedAlbumKeys(context)
        }
    }

}
