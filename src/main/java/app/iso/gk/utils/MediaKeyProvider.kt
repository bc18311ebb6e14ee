/*
 * Maps adapter positions to selection keys made from the media id as text, and keys back to
 * positions; the key scope is cached.
 */
package app.iso.gk.utils

import androidx.recyclerview.selection.ItemKeyProvider
import app.iso.gk.adapter.LibraryAdapter

class MediaKeyProvider(private val adapter: LibraryAdapter) :
    ItemKeyProvider<String>(ItemKeyProvider.SCOPE_CACHED) {

  override fun getKey(position: Int): String {
    // A position with no media gets an empty key.
    return adapter.getMediaForAdapterPosition(position)?.id?.toString() ?: ""
  }

  override fun getPosition(key: String): Int {
    val list = adapter.currentList
    val mediaIndex = list.indexOfFirst { it.id.toString() == key }
    // -1 reports a key whose media is no longer in the list.
    if (mediaIndex == -1) return -1
    return adapter.getAdapterPositionForMediaIndex(mediaIndex)
  }
}
