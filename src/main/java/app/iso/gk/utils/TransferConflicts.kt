/*
 * Passes transfer conflict prompts from background coroutines to the UI and waits for the user's
 * choice. ask publishes a Request through the shared pending LiveData on the Main thread, then
 * suspends until that request's deferred gets a Decision; answer completes the deferred and clears
 * pending.
 */
package app.iso.gk.utils

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object TransferConflicts {
    enum class Action { OVERWRITE, NEWER, RENAME, SKIP, CANCEL, WAIT_SCAN, CONTINUE_SCAN, ACCEPT_MIRROR }
    data class Decision(val action: Action, val all: Boolean = false)
    data class Request(
        val transfer: Long,
        val name: String,
        val sourceSize: Long,
        val targetSize: Long,
        val sourceDate: Long,
        val targetDate: Long,
        val answer: CompletableDeferred<Decision> = CompletableDeferred(),
        val scanLabels: List<String> = emptyList(),
        val copyOnly: Boolean = false,
        val sourcePath: String = "",
        val targetPath: String = "",
        val mirrorWarnings: List<String> = emptyList(),
        val syncFolders: List<String> = emptyList(),
        val operation: String = "Move",
        val unknownLocation: Boolean = false
    )
    val pending = MutableLiveData<Request?>()

    suspend fun ask(request: Request): Decision {
        withContext(Dispatchers.Main) { pending.value = request }
        /**
         * NonCancellable lets the clear still run if the waiting coroutine is cancelled, so a
         * cancelled prompt is not left showing.
         */
        return try { request.answer.await() }
        finally { withContext(NonCancellable + Dispatchers.Main) { if (pending.value === request) pending.value = null } }
    }

    // The check and clear run together on the Main thread, so a newer pending request is not cleared.
    fun answer(request: Request, decision: Decision): Boolean {
        // complete returns false once the deferred already holds a value, so a second answer to
        // one request is ignored and reported as false.
        val applied = request.answer.complete(decision)
        if (applied) {
            val clear = Runnable { if (pending.value === request) pending.value = null }
            // Off the Main thread the clear is posted rather than run directly.
            if (Looper.myLooper() == Looper.getMainLooper()) clear.run()
            else Handler(Looper.getMainLooper()).post(clear)
        }
        return applied
    }
}
