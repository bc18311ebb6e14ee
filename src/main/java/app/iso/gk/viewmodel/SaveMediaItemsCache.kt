/*
 * Writes the view model's media items to the cache, or an empty list when they are null.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.MediaItemsCache

internal class SaveMediaItemsCache(
    private val viewModel: LibraryViewModel,
) {
    suspend operator fun invoke() {
        MediaItemsCache.save(viewModel.app, viewModel.allMediaItems ?: emptyList())
    }
}
