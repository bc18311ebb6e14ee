package app.iso.gk.sync

import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.File
import java.io.IOException

/**
 * Access to a sync folder through a pinned descriptor of that folder, see [ConfinedFileNative].
 * The root is opened once, and every later operation names the root's path together with its
 * device and inode so the native side can confine the operation to that same directory.
 */
class ConfinedFileAccess(root: File) : Closeable {

    private var closed = false
    private val path: String
    private val handle: ParcelFileDescriptor
    private val anchor: LongArray
    private val device: Long
    private val inode: Long

    init {
        path = root.path
        handle = ParcelFileDescriptor.adoptFd(ConfinedFileNative.pin(path))
        val info: LongArray
        // If reading the identity fails, the constructor throws and no caller ever holds this
        // object, so the pinned descriptor must be closed here or it leaks.
        try { info = ConfinedFileNative.info(handle.fd) } catch (error: Throwable) {
            handle.close()
            throw error
        }
        anchor = info
        // Device and inode sit at indices 3 and 4 of the native info array. The same indices are
        // read from anchor() in moveTo.
        device = anchor[3]
        inode = anchor[4]
    }

    private fun requireOpen() {
        check(!closed) { "Sync folder access is closed" }
    }

    override fun close() {
        if (closed) return
        // The flag is set before closing, so a second close returns early even if the first
        // handle.close() threw.
        closed = true
        handle.close()
    }

    fun ensureDirectory(relative: String) {
        requireOpen()
        ConfinedFileNative.ensureDirectory(path, device, inode, relative)
    }

    fun stat(relative: String): LongArray? {
        requireOpen()
        return ConfinedFileNative.stat(path, device, inode, relative)
    }

    fun list(relative: String): List<String> {
        requireOpen()
        return ConfinedFileNative.list(path, device, inode, relative).toList()
    }

    /**
     * Opens [relative] under the pinned root. The descriptor is valid only inside [action]; it is
     * closed afterwards.
     */
    fun <T> opened(relative: String, write: Boolean = false, action: (Int) -> T): T {
        requireOpen()
        val fd = ConfinedFileNative.open(path, device, inode, relative, write)
        // The descriptor is closed even when action throws, so it must not escape action.
        try { return action(fd) } finally { ConfinedFileNative.close(fd) }
    }

    /** Creates and opens a file that must not already exist; the descriptor is closed after [action]. */
    fun <T> createExclusive(relative: String, action: (Int) -> T): T {
        requireOpen()
        val fd = ConfinedFileNative.openExclusive(path, device, inode, relative)
        try { return action(fd) } finally { ConfinedFileNative.close(fd) }
    }

    fun tryPublish(source: String, target: String): Boolean {
        requireOpen()
        return ConfinedFileNative.tryPublish(path, device, inode, source, target)
    }

    fun remove(relative: String, directory: Boolean = false) {
        requireOpen()
        ConfinedFileNative.remove(path, device, inode, relative, directory)
    }

    /**
     * Moves [source] out of the folder to [destination]. The destination's parent directory must
     * already be canonical; it is then bound through its own device and inode.
     */
    @Throws(IOException::class)
    fun moveTo(source: String, destination: File): Boolean {
        requireOpen()
        val target = destination.parentFile!!.canonicalFile
        // The canonical and absolute parents differ when the path runs through a symlink or "." or
        // ".." segments, so such destinations are rejected. A destination without a parent fails
        // on !! first.
        check(destination.parentFile!!.absoluteFile == target) { "Recycle destination changed" }
        val identity = ConfinedFileNative.anchor(target.path)
        return ConfinedFileNative.moveTo(
            path,
            device,
            inode,
            source,
            target.path,
            identity[3],
            identity[4],
            destination.name
        )
    }

    fun move(source: String, target: String) {
        requireOpen()
        ConfinedFileNative.move(path, device, inode, source, target)
    }
}
