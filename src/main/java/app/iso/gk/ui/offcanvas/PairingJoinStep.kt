/*
 * Performs the pairing action for the peer keyed by the active entry, confirming with a code when
 * inviting and otherwise approving a join.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.sync.SyncPairing
import app.iso.gk.utils.BackupReadOnly
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

internal class PairingJoinStep(
    private val inviting: Boolean,
    private val context: Context,
    private val code: String,
    private val active: JSONObject
) {
    suspend fun run() {
        if (inviting) {
            BackupReadOnly.requireWritable()
            SyncPairing.confirm(context, code, active.getString("key"))
        } else suspendCancellableCoroutine { continuation ->
            SyncPairing.approveJoining(context, active.getString("key"), PairingApprovalCallback(continuation))
        }
    }
}
