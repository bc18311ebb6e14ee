/*
 * Exception whose message describes how the sync destination changed.
 */
package app.iso.gk.sync

internal class SyncDestinationChanged(
    val mismatch: String
) : IllegalStateException("Sync destination changed: $mismatch")
