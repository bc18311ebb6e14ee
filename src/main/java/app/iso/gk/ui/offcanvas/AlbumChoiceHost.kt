/*
 * Contract for a screen that records album and folder choices in a shared selection.
 */
package app.iso.gk.ui.offcanvas

import android.net.Uri
import app.iso.gk.model.Album
import app.iso.gk.utils.GallerySelection

interface AlbumChoiceHost {
    val chosenAlbums: GallerySelection
    fun chooseAlbum(album: Album)
    fun chooseFolder(path: String, uri: Uri)
}
