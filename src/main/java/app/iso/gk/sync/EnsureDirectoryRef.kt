/*
 * Exposes SyncFolder.ensureDirectory as a function that takes a path string.
 */
package app.iso.gk.sync

private class EnsureDirectoryRef(private val receiver: SyncFolder) : (String) -> Unit {
    override fun invoke(path: String) = receiver.ensureDirectory(path)
}
