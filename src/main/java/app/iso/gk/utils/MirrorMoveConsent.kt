/*
 * Decides whether a transfer may write into a destination that sync mirroring covers. Settings are
 * cached and reloaded only when the sync store revision changes. Each pass asks the user about
 * risks not yet accepted for that transfer, and the loop repeats until none remain, the transfer
 * is stopped, prompting is not allowed, or the user declines.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncMirrorDestination
import java.io.File
import org.json.JSONObject

class MirrorMoveConsent {
    // Accepted risks, keyed as "<transfer>:<signature>"
    private val accepted = mutableSetOf<String>()
    /**
     * Starting at Long.MIN_VALUE makes the first pass reload settings unless the store reports
     * that same value.
     */
    private var revision = Long.MIN_VALUE
    private var settings = JSONObject()

    suspend fun allow(
        c: Context,
        transfer: Long,
        name: String,
        sourceFolder: String,
        destination: String,
        copy: Boolean,
        canPrompt: Boolean
    ): Boolean {
        if (!copy && File(sourceFolder).canonicalPath == File(destination).canonicalPath) return true
        DeviceSync.init(c)
        while (true) {
            if (TransferProgress.shouldStop(transfer)) return false
            val current = DeviceSync.store.revision()
            if (current != revision) {
                settings = DeviceSync.config(c)
                revision = current
            }
            val risks = SyncMirrorDestination.risks(settings, destination, name)
                .filterNot { "$transfer:${it.signature}" in accepted }
            if (risks.isEmpty()) return true
            if (!canPrompt) return false
            val decision = TransferConflicts.ask(TransferConflicts.Request(
                transfer, name, 0L, 0L, 0L, 0L,
                targetPath = destination,
                mirrorWarnings = risks.map { it.label },
                copyOnly = copy
            ))
            if (decision.action != TransferConflicts.Action.ACCEPT_MIRROR) return false
            // Recorded signatures stop repeat prompts for this transfer, and the loop then
            // rechecks with possibly newer settings.
            accepted.addAll(risks.map { "$transfer:${it.signature}" })
        }
    }
}
