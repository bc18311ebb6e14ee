/*
 * Publishes a new grant on the main thread, records the permanent flag, logs the entitlement and
 * stamps lastCheck so refresh waits again.
 */
package app.iso.gk.billing

import android.os.SystemClock

import app.iso.gk.utils.LibraryDebugLog

import org.json.JSONObject

internal suspend fun ProAccounts.updateGrantLogBlock(json: JSONObject, grant: ProGrant) {
    ProAccounts.permanent = json.optBoolean("permanent")
    ProAccess.publishLinked(grant)
    ProAccounts.app?.let { app ->
        val status = grant.status
        val active = ProAccess.linkedActive
        // Seats are logged as 0 whenever the published grant is inactive.
        val seats = if (ProAccess.linkedActive) grant.seatCount else 0
        LibraryDebugLog.mark(app, "pro.linked.entitlement", "status=$status active=$active seats=$seats")
    }
    ProAccounts.lastCheck = SystemClock.elapsedRealtime()
}
