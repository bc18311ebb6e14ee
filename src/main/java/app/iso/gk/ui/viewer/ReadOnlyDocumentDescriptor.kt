package app.iso.gk.ui.viewer

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants

import java.io.FileDescriptor

object ReadOnlyDocumentDescriptor {

    /**
     * True only for a valid regular-file descriptor that rejects writes; other errno values
     * propagate.
     */
    fun check(fd: FileDescriptor): Boolean {
        if (!fd.valid()) return false

        if (!OsConstants.S_ISREG(Os.fstat(fd).st_mode)) return false

        // A zero-length write fails with EBADF only when the descriptor is not open for writing.
        return try {
            Os.write(fd, ByteArray(1), 0, 0)
            // The write succeeded, so the descriptor is writable.
            false
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.EBADF) true else throw error
        }
    }
}
