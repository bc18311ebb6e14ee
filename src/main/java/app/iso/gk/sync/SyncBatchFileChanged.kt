/*
 * Defines the exception that signals a file changed during Sync preparation.
 */
package app.iso.gk.sync

/**
 * Handlers that catch IllegalStateException also catch this exception.
 */
class SyncBatchFileChanged : IllegalStateException("A file changed during Sync preparation")
