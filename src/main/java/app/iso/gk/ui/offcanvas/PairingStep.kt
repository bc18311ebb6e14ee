/*
 * Runs the join step on the IO dispatcher, then clears and re-renders the fragment's pairing view
 * when allowed.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class PairingStep(
    private val close: () -> Boolean,
    private val fragment: DeviceSyncFragment,
    private val inviting: Boolean,
    private val context: Context,
    private val code: String,
    private val active: JSONObject
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            PairingJoinStep(inviting, context, code, active).run()
        }
        // close runs first and always; the UI update needs its true result and an attached
        // fragment.
        if (close() && fragment.isAdded) {
            fragment.shownPairing = null
            fragment.render()
        }
    }
}
