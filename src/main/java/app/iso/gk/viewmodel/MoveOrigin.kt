/*
 * Tells the move flow whether items come from the library or an opened album.
 */
package app.iso.gk.viewmodel

sealed class MoveOrigin {
    object Library : MoveOrigin()
    data class OpenedAlbum(val albumName: String, val albumKey: String) : MoveOrigin()
}
