/*
 * Suspending callable that returns AlbumInfoFragment's currently selected media on each
 * invocation.
 */
package app.iso.gk.ui.album

import app.iso.gk.model.MediaItemObj

internal class SelectedMediaProvider(private val fragment: AlbumInfoFragment) :
        suspend () -> List<MediaItemObj> {
    override suspend fun invoke(): List<MediaItemObj> = fragment.selectedMedia()
}
