package app.iso.gk

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import app.iso.gk.sync.ConfinedFileNative
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * The host's libcore knows no descriptor: here the system (/proc) answers what a descriptor is and how it was opened,
 * as the kernel answers on a device. fstat, lstat and F_DUPFD read and reopen the real file (the recycle move pins its
 * source and compares inodes; the voice recorder and document checks stat their descriptors); a directory opens as a
 * real descriptor (folder viewing walks folders by descriptor); a write on a read-only descriptor fails.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class HostLinux : ShadowLinux() {
    private fun stat(path: Path, vararg options: LinkOption): StructStat {
        val a = Files.readAttributes(path, "unix:dev,ino,mode,nlink,uid,gid,rdev,size,lastModifiedTime", *options)
        fun long(key: String) = (a[key] as Number).toLong()
        return StructStat(long("dev"), long("ino"), long("mode").toInt(), long("nlink"), long("uid").toInt(), long("gid").toInt(),
            long("rdev"), long("size"), 0, (a["lastModifiedTime"] as FileTime).to(TimeUnit.SECONDS), 0, 4096, 0)
    }

    @Implementation
    override fun fstat(fd: FileDescriptor): StructStat = stat(Paths.get("/proc/self/fd/${number(fd)}"))

    @Implementation
    override fun lstat(path: String): StructStat = stat(Paths.get(path), LinkOption.NOFOLLOW_LINKS)

    @Implementation
    fun fcntlInt(fd: FileDescriptor, cmd: Int, arg: Int): Int =
        number(RandomAccessFile("/proc/self/fd/${number(fd)}", "r").also { open += it }.fd)

    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor = File(path).canonicalFile.let {
        if (it.isDirectory) FileDescriptor().also { fd -> field.setInt(fd, ConfinedFileNative.pin(it.path)) }
        else super.open(path, flags, mode)
    }

    @Implementation
    protected fun writeBytes(fd: FileDescriptor, buffer: Any, offset: Int, count: Int): Int {
        // The low bits of the descriptor's flags (octal) are its access mode; 0 is read-only.
        val flags = File("/proc/self/fdinfo/${number(fd)}").readLines().first { it.startsWith("flags:") }.substringAfter(':').trim().toInt(8)
        if (flags and 3 == 0) throw ErrnoException("write", OsConstants.EBADF)
        FileOutputStream(fd).write(buffer as ByteArray, offset, count)
        return count
    }

    companion object {
        private val field = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
        private val open = mutableListOf<RandomAccessFile>()
        fun number(fd: FileDescriptor) = field.getInt(fd)
    }
}
