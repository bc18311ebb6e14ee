/*
 * Exposes SyncStore.encode as a function value that turns a byte array into a string.
 */
package app.iso.gk.sync

internal class DeviceSyncEncodeBytes : (ByteArray) -> String {
    override fun invoke(bytes: ByteArray): String = SyncStore.encode(bytes)
}
