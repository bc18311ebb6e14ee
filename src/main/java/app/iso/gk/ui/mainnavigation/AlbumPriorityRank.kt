/*
 * Adapts the sort utility's priority rank lookup into a function that returns a nullable rank.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.Album
import app.iso.gk.utils.MediaSortUtil

private class AlbumPriorityRank(
    private val sortUtil: MediaSortUtil,
) : (Album) -> Int? {
    override fun invoke(album: Album): Int? = sortUtil.priorityAlbumRank(album)
}
