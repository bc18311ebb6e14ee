/*
 * Begins a transfer batch on the given library view model; counterpart to endTransferBatch.
 */
package app.iso.gk.viewmodel

internal fun startTransferBatch(library: LibraryViewModel) {
    library.beginTransferBatch()
}
