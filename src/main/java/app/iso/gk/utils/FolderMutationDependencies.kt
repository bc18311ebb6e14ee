package app.iso.gk.utils

import app.iso.gk.repositories.FavoritesRepository

/**
 * Exposes the favorites repository through a call, so implementations choose the instance
 * returned.
 */
interface FolderMutationDependencies {
    fun favorites(): FavoritesRepository
}
