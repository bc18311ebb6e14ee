/*
 * Translates between adapter positions and album keys for the selection library by delegating both
 * directions to AlbumAdapter. SCOPE_CACHED limits lookups to recently bound items.
 */
package app.iso.gk.utils

import androidx.recyclerview.selection.ItemKeyProvider
import app.iso.gk.adapter.AlbumAdapter

class AlbumKeyProvider(private val adapter: AlbumAdapter) : ItemKeyProvider<String>(SCOPE_CACHED) {
    override fun getKey(position: Int): String? = adapter.getAlbumKey(position)
    override fun getPosition(key: String): Int = adapter.getAdapterPositionForAlbumKey(key)
}
