/*
 * Ends the given library's transfer batch; counterpart to startTransferBatch.
 */
package app.iso.gk.viewmodel

internal fun endTransferBatch(library: LibraryViewModel) {
    library.endTransferBatch()
}
