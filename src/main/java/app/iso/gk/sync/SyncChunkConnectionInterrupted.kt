/*
 * Wraps the cause when a connection drops during file transfer.
 */
package app.iso.gk.sync

class SyncChunkConnectionInterrupted(cause: Throwable) :
    Exception("Sync connection interrupted during file transfer", cause)
