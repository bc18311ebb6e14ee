/*
 * Captures a sync, revision gate, start predicate, prepared plan and context, so
 * DeviceSync.categoryGuard can run later as a no-argument action.
 */
package app.iso.gk.sync

import android.content.Context

private class CategoryGuardAction(
    private val sync: DeviceSync,
    private val gate: SyncRevisionGate,
    private val shouldStart: () -> Boolean,
    private val plan: DeviceSync.Prepared,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        DeviceSync.categoryGuard(sync, gate, shouldStart, plan, context)
    }
}
