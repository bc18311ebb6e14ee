package app.iso.gk.utils

import android.os.ParcelFileDescriptor
import app.iso.gk.sync.ConfinedFileAccess
import java.io.File

/**
 * The file is opened relative to its parent, so a path without a parent throws. fromFd duplicates
 * the descriptor, so it stays valid after access closes.
 */
internal fun pinRecoveryFile(file: File): ParcelFileDescriptor =
    ConfinedFileAccess(checkNotNull(file.parentFile)).use { access ->
        access.opened(file.name) { fd -> ParcelFileDescriptor.fromFd(fd) }
    }
