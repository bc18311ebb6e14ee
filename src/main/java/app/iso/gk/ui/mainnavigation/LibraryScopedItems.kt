/*
 * Keeps media items whose folder GalleryProfiles allows under the given roots; null roots return
 * the list unchanged.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.GalleryProfiles

fun filterScopedItems(
    profileRoots: Set<String>?,
    items: List<MediaItemObj>,
): List<MediaItemObj> = profileRoots?.let { roots ->
    items.filter { GalleryProfiles.allows(roots, it.folderPath) }
} ?: items
