/*
 * Exposes the singleton FavoritesRepository through a Hilt entry point for code that is not
 * injected.
 */
package app.iso.gk.utils

import app.iso.gk.repositories.FavoritesRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface FolderMutationDependencies {
    fun favorites(): FavoritesRepository
}
