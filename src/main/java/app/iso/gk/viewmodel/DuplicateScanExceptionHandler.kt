/*
 * Turns an uncaught scan coroutine failure into a new view-model state. A quota stop or an
 * unexpected error replaces the state with a message-only State, while a parked scan restores the
 * paused state it carries; the quota and parked branches also clear the job reference.
 */
package app.iso.gk.viewmodel

import android.util.Log
import app.iso.gk.utils.DuplicateFolderSource
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class DuplicateScanExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val model: DuplicateFinderViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is DuplicateFinderViewModel.QuotaExceeded -> {
                model.job = null
                model.state.value = DuplicateFinderViewModel.State(message = exception.message.orEmpty())
            }

            is DuplicateFinderViewModel.ScanParked -> {
                model.job = null
                // The resume flag, the cleared scanned media and the cleared keeps are all set
                // before the paused state is published, so observers of the state never see it
                // with stale scan data.
                model.resumeFromCheckpoint = true
                model.scannedMedia = emptyList()
                model.keeps.clear()
                model.state.value = exception.pausedState
            }

            else -> {
                model.debug("scan.error", error = exception)
                Log.e("DuplicateScan", "Scan worker failed", exception)
                model.state.value = DuplicateFinderViewModel.State(
                    message = if (exception is DuplicateFolderSource.FolderUnavailable) {
                        exception.message ?: ""
                    } else {
                        "Scan stopped because a folder or video could not be read. Check access and try again."
                    },
                )
            }
        }
    }
}
