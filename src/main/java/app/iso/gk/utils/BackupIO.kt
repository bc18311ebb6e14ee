/*
 * Streams backup and recovery data to disk in steps that can be cancelled. Every write path goes
 * through guarded, which splits writes into chunks of at most BUFFER_SIZE. Before each chunk it
 * calls checkCancelled and passes the space from its available callback to
 * BackupStagingSpace.requireAvailable. output and createOutput run the same checks once before
 * opening a file, and copy pumps an InputStream into such a stream. copyTree applies copy to every
 * regular file in a folder tree and removes the partial target if anything throws.
 */
package app.iso.gk.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardOpenOption

object BackupIO {
    /**
     * 32 shl 10 is 32768 bytes, the chunk size for guarded writes and for copy reads.
     */
    private const val BUFFER_SIZE = 32 shl 10
    fun guarded(
        output: OutputStream,
        checkCancelled: () -> Unit,
        available: () -> Long
    ): OutputStream = object : OutputStream() {
        override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

        // A 70000-byte write becomes chunks of 32768, 32768 and 4464 bytes, with cancellation and
        // space checked before each one, so one large buffer cannot pass the checks only once.
        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            require(offset >= 0 && length >= 0 && offset <= bytes.size - length)
            var position = offset
            val end = offset + length
            while (position < end) {
                checkCancelled()
                val count = minOf(BUFFER_SIZE, end - position)
                BackupStagingSpace.requireAvailable(available(), count)
                output.write(bytes, position, count)
                position += count
            }
        }

        override fun flush() = output.flush()

        override fun close() = output.close()
    }

    fun output(file: File, checkCancelled: () -> Unit): OutputStream {
        // Both checks run before the stream is opened, so a call that is cancelled or fails the
        // space check creates no file.
        checkCancelled()
        BackupStagingSpace.requireAvailable(file.parentFile!!.usableSpace, 0)
        return guarded(FileOutputStream(file), checkCancelled) { file.parentFile!!.usableSpace }
    }

    /**
     * use closes the stream whether writeAndVerify returns or throws.
     */
    fun <T> newExport(
        file: File,
        checkCancelled: () -> Unit,
        writeAndVerify: (OutputStream) -> T
    ): T = createOutput(file, checkCancelled).use { writeAndVerify(it) }

    fun createOutput(file: File, checkCancelled: () -> Unit): OutputStream {
        // This creates the destination as a real file, never as a symbolic link.
        checkCancelled()
        BackupStagingSpace.requireAvailable(file.parentFile!!.usableSpace, 0)
        // CREATE_NEW makes opening fail if the file already exists, instead of overwriting it.
        val channel = Files.newOutputStream(
            file.toPath(),
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE
        )
        return guarded(channel, checkCancelled) { file.parentFile!!.usableSpace }
    }

    fun copy(input: InputStream, output: OutputStream, checkCancelled: () -> Unit) {
        val buffer = ByteArray(BUFFER_SIZE)
        while (true) {
            checkCancelled()
            val count = input.read(buffer)
            if (count < 0) break
            // A read that returns zero bytes is treated as a failure, not retried.
            check(count > 0) { "Backup input returned no data" }
            checkCancelled()
            output.write(buffer, 0, count)
        }
    }

    fun copyTree(
        source: File,
        target: File,
        checkCancelled: () -> Unit,
        available: (File) -> Long = { directory -> directory.usableSpace }
    ) {
        checkCancelled()
        check(source.isDirectory && !Files.isSymbolicLink(source.toPath())) { "Invalid recovery source" }
        // This check is outside the try, so the cleanup below never deletes a target that already
        // existed.
        check(!target.exists() && target.mkdir()) { "Recovery destination already exists or is unavailable" }
        try {
            fun visit(from: File, to: File) {
                checkCancelled()
                // Each entry is tested for being a link before its type is checked, so a link
                // anywhere in the tree aborts the whole copy.
                check(!Files.isSymbolicLink(from.toPath())) { "Recovery source contains a symbolic link" }
                if (from.isDirectory) {
                    check(to.mkdir()) { "Could not create recovery folder" }
                    val children = checkNotNull(from.listFiles()) { "Could not read recovery folder" }
                    for (child in children) visit(child, File(to, child.name))
                } else {
                    check(from.isFile) { "Invalid recovery file" }
                    FileInputStream(from).use { input ->
                        guarded(FileOutputStream(to), checkCancelled) { available(to.parentFile!!) }.use {
                            copy(input, it, checkCancelled)
                        }
                    }
                }
            }
            val children = checkNotNull(source.listFiles()) { "Could not read recovery folder" }
            for (child in children) visit(child, File(target, child.name))
            checkCancelled()
        } catch (error: Throwable) {
            // Any failure, including cancellation, removes the whole partly copied target before
            // the error is rethrown.
            target.deleteRecursively()
            throw error
        }
    }
}
