/*
 * Chooses the post-refresh item list, preferring an already received list.
 */
package app.iso.gk.ui.album

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AlbumRefreshScope
import app.iso.gk.utils.GalleryProfiles

internal class RefreshedItemsLoader(
        private val received: List<MediaItemObj>?,
        private val scope: AlbumRefreshScope,
        private val items: List<MediaItemObj>?,
        private val roots: Set<String>?) {
    /**
     * Otherwise items is required; the scope selects from it, then only items whose folders
     * GalleryProfiles allows under roots remain.
     */
    operator fun invoke(): List<MediaItemObj> =
            received ?: scope.select(items!!).filter { GalleryProfiles.allows(roots, it.folderPath) }
}
