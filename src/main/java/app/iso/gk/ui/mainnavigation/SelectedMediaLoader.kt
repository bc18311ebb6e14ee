/*
 * Exposes one FavoritesFragment's selectedMedia call as a suspending function object.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj

private class SelectedMediaLoader(
    private val fragment: FavoritesFragment,
) {
    suspend operator fun invoke(): List<MediaItemObj> = fragment.selectedMedia()
}
