/*
 * Forwards favorite reads, updates and path rebasing to AlbumMetadataOwner. keys reads the
 * favorites set from a snapshot taken on each call.
 */
package app.iso.gk.utils

import android.content.Context

/** Facade over [AlbumMetadataOwner] for album favorites. */
object AlbumFavorites {
    fun keys(context: Context): Set<String> = AlbumMetadataOwner.snapshot(context).favorites

    fun set(context: Context, keys: Collection<String>, favorite: Boolean) {
        AlbumMetadataOwner.favorite(context, keys, favorite)
    }

    fun rebase(context: Context, old: String, new: String) {
        AlbumMetadataOwner.rebase(context, old, new)
    }
}
