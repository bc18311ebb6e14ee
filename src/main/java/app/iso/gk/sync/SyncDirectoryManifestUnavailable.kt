/*
 * Rethrows SyncBatchFileChanged as IllegalStateException, keeping its message and cause.
 */
package app.iso.gk.sync

class SyncDirectoryManifestUnavailable(cause: SyncBatchFileChanged) : IllegalStateException(cause.message, cause)
