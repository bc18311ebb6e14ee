/*
 * Reverses completed transfer entries by building a fresh MoveMediaViewModel from the application
 * and repository. It returns that view model's undoCompletedTransfer result, with copied passed
 * through.
 */
package app.iso.gk.viewmodel

import android.app.Application

import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.TransferCompletion

internal suspend fun undoTransfer(
    application: Application,
    repository: FavoritesRepository,
    entries: List<TransferCompletion.Entry>,
    copied: Boolean
): Int = MoveMediaViewModel(application, repository).undoCompletedTransfer(entries, copied)
