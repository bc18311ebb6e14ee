/*
 * Suspending callback that asks the library fragment for its selected media.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj

internal class SelectedMediaProvider(private val fragment: LibraryFragment) : suspend () -> List<MediaItemObj> {
    override suspend fun invoke(): List<MediaItemObj> = fragment.selectedMedia()
}
