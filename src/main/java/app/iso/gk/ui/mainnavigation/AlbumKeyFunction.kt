/*
 * Exposes the sort utility's album key lookup as a function from album to string.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.Album
import app.iso.gk.utils.MediaSortUtil

private class AlbumKeyFunction(
    private val sortUtil: MediaSortUtil,
) : (Album) -> String {
    override fun invoke(album: Album): String = sortUtil.getAlbumKey(album)
}
