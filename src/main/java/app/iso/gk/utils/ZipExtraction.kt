/*
 * Extracts a ZIP archive read from a content Uri into a local directory or a Storage Access
 * Framework tree, optionally inside a new named folder. Each entry name is split into checked
 * segments, and the intermediate folders are reused or created through childDirectory. File data
 * is streamed in 128 KiB chunks, while counters shared across the whole archive enforce limits on
 * entries and bytes. Existing files are left untouched and counted as skipped, and a partly
 * written file is deleted on failure. Cancellation is checked before each entry and each chunk.
 */
package app.iso.gk.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object ZipExtraction {
    data class Result(val extracted: Int, val skipped: Int)

    /**
     * 50 shl 30 is 50 × 2^30 bytes (50 GiB). It is compared with decompressed bytes summed over
     * all entries, skipped ones included.
     */
    private const val MAX_BYTES = 50L shl 30
    private const val MAX_ENTRIES = 100_000

    /**
     * Names starting with "/", "\" or a drive prefix such as "C:" are rejected. "dir/" yields
     * ["dir"], while "a//b", "" or "../x" throw because a segment is blank, "." or "..".
     */
    fun segments(name: String): List<String> {
        if (name.startsWith('/') || name.startsWith('\\') || Regex("^[A-Za-z]:").containsMatchIn(name)) throw IllegalArgumentException("Archive contains an absolute path")
        val parts = name.replace('\\','/').trimEnd('/').split('/')
        if (parts.isEmpty() || parts.any { it.isBlank() || it=="." || it==".." || it.contains(Char(0)) }) throw IllegalArgumentException("Archive contains an unsafe path")
        return parts
    }

    /**
     * Reads one byte from the current entry. Any data at all means a directory entry is carrying a
     * payload.
     */
    internal fun requireEmptyDirectory(input: InputStream) { if (input.read() != -1) throw IllegalArgumentException("Archive directory contains file data") }

    suspend fun extract(c: Context, source: Uri, parentPath: String?, tree: Uri?, folderName: String?, progress: (String) -> Unit): Result {
        BackupReadOnly.requireWritable()
        // local is set only when no tree is given. Its canonical form is the containment root that
        // safeChild checks against.
        val local = if (tree == null) parentPath?.let { File(it).canonicalFile } ?: throw IllegalArgumentException("Choose a destination using Location") else null
        if (local != null && !local.isDirectory) throw IllegalArgumentException("Destination folder is unavailable")
        val base = if (tree != null) DocumentFile.fromTreeUri(c, tree) else DocumentFile.fromFile(local!!)
        if (base?.isDirectory != true || !base.canWrite()) throw IllegalArgumentException("Destination is not writable")
        // The named folder must not already exist, so extraction never merges into an existing
        // folder.
        val root = folderName?.let {
            if (!RenamePolicy.isValid(it)) throw IllegalArgumentException("Enter a valid folder name")
            if (safeChild(local, base, it) != null) throw IllegalArgumentException("That folder already exists. Choose another name.")
            childDirectory(local, base, it)
        } ?: base
        var extracted = 0; var skipped = 0; var written = 0L; var entriesSeen = 0
        c.contentResolver.openInputStream(source)?.let(::ZipInputStream)?.use { zip ->
            while (true) { val e = zip.nextEntry ?: break; coroutineContext.ensureActive()
                entriesSeen++; if (entriesSeen > MAX_ENTRIES) throw IllegalArgumentException("Archive exceeds 100,000 entries")
                val parts = segments(e.name); progress(e.name)
                // Walks every segment except the last, reusing or creating each folder. A file of
                // the same name blocks the walk and throws.
                var parent = root; parts.dropLast(1).forEach { parent = childDirectory(local, parent, it) }
                if (e.isDirectory) { requireEmptyDirectory(zip); childDirectory(local,parent,parts.last())
                } else if (safeChild(local, parent, parts.last()) != null) {
                    // Existing files are kept; the entry is still read so the size limit applies
                    val b=ByteArray(128*1024); while(true){coroutineContext.ensureActive();val n=zip.read(b);if(n<0)break;written+=n;if(written>MAX_BYTES)throw IllegalArgumentException("Archive exceeds extraction limit")};skipped++
                } else {
                    // createNewFile returns false if the file appeared after the check. SAF
                    // providers may alter the name, for example by adding a suffix, so the file is
                    // renamed back or deleted.
                    val f = if (local != null) { requireNotNull(parent.uri.path).let { File(it, parts.last()) }.also { if (!it.createNewFile()) throw IllegalStateException("File already exists") }.let(DocumentFile::fromFile) }
                    else { val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(parts.last().substringAfterLast('.', "").lowercase()) ?: "application/octet-stream"; parent.createFile(mime, parts.last()).also { if (it == null) throw IllegalStateException("Cannot create ${parts.last()}"); if (it.name != parts.last() && !it.renameTo(parts.last())) { it.delete(); throw IllegalStateException("Provider cannot preserve the original filename") } } }!!
                    // The catch deletes the partly written file before rethrowing, including on
                    // cancellation or the size limit.
                    try {
                        (if (f.uri.scheme == "file") FileOutputStream(File(requireNotNull(f.uri.path))) else c.contentResolver.openOutputStream(f.uri, "w") ?: throw IllegalStateException("Cannot write file")).use { o -> val b = ByteArray(128*1024); while (true) { coroutineContext.ensureActive(); val n = zip.read(b); if (n < 0) break; written += n; if (written > MAX_BYTES) throw IllegalArgumentException("Archive exceeds 50 GB extraction limit"); o.write(b,0,n) } }
                        zip.closeEntry(); extracted++
                        if (f.uri.scheme == "file") MediaScannerConnection.scanFile(c, arrayOf(f.uri.path), null, null)
                    } catch (t: Throwable) { f.delete(); throw t }
                }
                zip.closeEntry()
            }
        } ?: throw IllegalStateException("Cannot read ZIP")
        return Result(extracted, skipped)
    }

    /**
     * For local destinations, the child path must resolve to itself, with no link redirecting it,
     * and must stay under the root. The method returns the existing child, or null if none exists.
     */
    private fun safeChild(local: File?, parent: DocumentFile, name: String): DocumentFile? {
        local?.let {
            val f = File(requireNotNull(parent.uri.path), name)
            if (f.canonicalPath != f.absolutePath || !FileBrowser.within(f.canonicalPath, it.path)) throw IllegalArgumentException("Unsafe destination path")
        }
        return parent.findFile(name)
    }

    /**
     * Returns the existing directory if there is one, otherwise creates it. Either a non-directory
     * of that name or a failed creation throws.
     */
    private fun childDirectory(local: File?, parent: DocumentFile, name: String): DocumentFile =
        safeChild(local, parent, name)?.also { if (!it.isDirectory) throw IllegalArgumentException("A file blocks folder $name") }
            ?: parent.createDirectory(name) ?: throw IllegalStateException("Cannot create folder $name")
}
