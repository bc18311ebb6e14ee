/*
 * Keeps one process-wide snapshot of sync progress and publishes it three ways: the volatile
 * current field, a LiveData that throttled updates post at most every 500 ms, and a StateFlow that
 * is true while a non-Quick-Share sync runs. Every change goes through the synchronized update,
 * which also hands each state to SyncDiagnostics.progress. The duplicate-scan pair must be called
 * in order: markWaitingForDuplicateScan returns the running state, and restoreAfterDuplicateScan
 * puts it back only if the paused marker is still there for the same peer and folder.
 */
package app.iso.gk.sync

import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SyncActivity {
  data class State(
    val active: Boolean = false,
    val incoming: Boolean = false,
    val detail: String = "Waiting for paired device",
    val completed: Int = 0,
    val total: Int = 0,
    val folderId: String = "",
    val bytes: Long = 0,
    val totalBytes: Long = 0,
    val complete: Boolean = false,
    val peerId: String = "",
    val quickShare: Boolean = false,
    val destinationPath: String = "",
    val filePath: String = "",
    val transferDirection: String = "",
    val fileTrace: SyncFileTrace? = null,
    val folderBatch: SyncFolderBatchProgress? = null,
    val pairName: String? = null,
    val folderName: String = "",
    val receiverWritable: Boolean = false,
    val toolPath: String = "",
    val incomingFileName: String = "",
  )

  /**
   * Other threads can read this without the lock; it is written only inside update.
   */
  @Volatile var current: State = State()
    private set

  /**
   * Elapsed-realtime milliseconds of the last LiveData post, touched only under the lock.
   */
  private var lastPublished = 0L

  val state = MutableLiveData(current)
  private val activeState = MutableStateFlow(false)
  val active: StateFlow<Boolean> = activeState.asStateFlow()

  @Synchronized
  fun update(value: State, throttle: Boolean = false) {
    val previous = current
    // Keep the pair name while the same peer/folder sync is still running.
    val samePairedFolder = value.active && !value.quickShare &&
      previous.active && !previous.quickShare &&
      value.folderId.isNotBlank() &&
      value.folderId == previous.folderId &&
      value.peerId == previous.peerId
    // For example, if the previous state was active for peer p and folder A with pairName Home,
    // and a new update for p and A has no pairName, Home is kept; a Quick Share update or a
    // different folder drops it.
    val derived = if (value.pairName == null && samePairedFolder) {
      value.copy(pairName = previous.pairName)
    } else {
      value
    }
    current = derived
    activeState.value = derived.active && !derived.quickShare
    SyncDiagnostics.progress(derived)
    val now = SystemClock.elapsedRealtime()
    // Throttled updates still change current and the flow but may skip the LiveData post: after a
    // post at 1000 ms, a throttled update at 1300 is skipped and one at 1500 posts.
    if (!throttle || now - lastPublished >= 500) {
      lastPublished = now
      state.postValue(derived)
    }
  }

  @Synchronized
  internal fun markWaitingForDuplicateScan(): State? {
    // Null means no paired sync was running, so there is nothing to restore.
    val previous = current.takeIf { it.active && !it.quickShare } ?: return null
    update(previous.copy(detail = "Sync paused for Duplicate Scan"))
    return previous
  }

  @Synchronized
  internal fun restoreAfterDuplicateScan(previous: State?) {
    val waiting = current
    // If the sync ended or moved to another peer or folder while paused, the newer state stands.
    if (previous != null &&
      waiting.active &&
      waiting.detail == "Sync paused for Duplicate Scan" &&
      waiting.peerId == previous.peerId &&
      waiting.folderId == previous.folderId
    ) {
      update(previous)
    }
  }

  @Synchronized
  fun complete(detail: String) {
    update(current.copy(active = false, detail = detail, complete = true))
  }

  @Synchronized
  fun end(detail: String = current.detail) {
    // Unlike complete, this leaves the complete flag as it was.
    update(current.copy(active = false, detail = detail))
  }
}
