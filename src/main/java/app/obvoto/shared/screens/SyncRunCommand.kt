/*
 * Builds the sync button label and enabled state for a target from the active and pending targets.
 */
package app.obvoto.shared.screens

internal fun syncRunCommand(
    target: SyncRunTarget, name: String, eligible: Boolean, active: SyncRunTarget?,
    pending: Collection<SyncRunTarget> = emptyList(), busy: Boolean = active != null, onClick: () -> Unit,
): SyncPairCommand {
    val running = active != null && target.includes(active)
    val queued = pending.any { target.includes(it) }
    val label = when {
        running -> "Stop Sync"
        queued && active != null -> "Queued"
        queued -> "Connecting\u2026"
        else -> "Run Sync"
    }
    // Stop is always enabled; otherwise the button needs eligible, not queued and not busy. busy
    // defaults to true whenever another target is active.
    val enabled = running || eligible && !queued && !busy
    return SyncPairCommand(label, enabled, "$label for $name", onClick = onClick)
}
