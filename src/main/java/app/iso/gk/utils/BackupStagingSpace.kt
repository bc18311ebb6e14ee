package app.iso.gk.utils

import java.io.IOException

internal object BackupStagingSpace {
    // Free space that must remain on the device after the next write.
    const val RESERVE_BYTES = 64L * 1024L * 1024L

    fun requireAvailable(available: Long, nextWrite: Int) {
        require(nextWrite >= 0)
        // With 100 MiB available, a next write of at most 36 MiB passes. Below the reserve, every
        // write fails.
        if (available < RESERVE_BYTES || available - RESERVE_BYTES < nextWrite.toLong()) {
            throw IOException(
                "Not enough free device storage to unpack and verify this backup. Free space and try again."
            )
        }
    }
}
