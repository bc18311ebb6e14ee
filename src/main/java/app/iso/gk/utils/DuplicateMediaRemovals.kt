/*
 * Exposes one shared MediaRemovalLedger, created on first access to the object.
 */
package app.iso.gk.utils

object DuplicateMediaRemovals {
    val ledger = MediaRemovalLedger()
}
