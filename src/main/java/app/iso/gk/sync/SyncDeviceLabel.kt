/*
 * Defines a device-name label that carries a clock and a writer, and the rules that decide which
 * of two labels wins. next cleans the name and bumps the clock. newerThan orders labels, and
 * acknowledge uses that order to settle a received label against a waiting rename request.
 */
package app.iso.gk.sync

const val SYNC_DEVICE_NAME_LIMIT = 80

internal fun cleanSyncDeviceName(value: String) = SyncAcceptedFolderRun.safeName(value, "").take(SYNC_DEVICE_NAME_LIMIT)

internal data class SyncDeviceLabel(
    val value: String,
    val clock: Long,
    val writer: String,
) {
    // A value that cleaning would change is rejected, so a label's name always matches what
    // cleanSyncDeviceName produces; clocks outside 1 to 1,000,000,000 also fail.
    fun validated() = apply {
        require(value.isNotBlank() && cleanSyncDeviceName(value) == value &&
            clock in 1..1_000_000_000L && SyncEncryptionFingerprint.validIdentity(writer)) {
            "Invalid Sync device name"
        }
    }

    // Equal clocks fall back to comparing writer strings, so two devices that reach the same clock
    // still agree on one winner.
    fun newerThan(other: SyncDeviceLabel?) =
        other == null || clock > other.clock || (clock == other.clock && writer > other.writer)

    fun fields() = mapOf(
        "value" to value,
        "clock" to clock,
        "writer" to writer)

    // A waiting request newer than this label keeps the request and hides this label; otherwise
    // any waiting request is cleared.
    fun acknowledge(previous: SyncDeviceLabel?, waiting: SyncDeviceLabel?): Acknowledgement {
        val storeLabel = newerThan(previous)
        val waitingIsNewer = waiting != null && waiting.newerThan(this)
        return Acknowledgement(
            storeLabel,
            showLabel = storeLabel && !waitingIsNewer,
            clearRequest = waiting != null && !waitingIsNewer)
    }

    data class Acknowledgement(
        val storeLabel: Boolean,
        val showLabel: Boolean,
        val clearRequest: Boolean)

    companion object {
        fun next(
            name: String,
            writer: String,
            stored: SyncDeviceLabel?,
            pending: SyncDeviceLabel? = null,
        ): SyncDeviceLabel {
            val value = cleanSyncDeviceName(name)
            require(value.isNotBlank()) { "Enter a device name" }
            // Example: stored clock 4 and pending clock 6 give a new clock of 7.
            val clock = maxOf(stored?.clock ?: 0, pending?.clock ?: 0)
            return SyncDeviceLabel(value, 1 + clock, writer).validated()
        }
    }
}
