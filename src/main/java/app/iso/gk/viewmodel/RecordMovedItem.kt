/*
 * Hands the original and destination items together to the library view model; app must be an App
 * or the cast throws.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj

internal fun recordMovedItem(app: Application, original: MediaItemObj, destination: MediaItemObj) {
    (app as App).libraryViewModel.reconcileMediaChanges(listOf(original, destination))
}
