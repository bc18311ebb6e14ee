/*
 * Persists a snapshot of albums, each with its counts, date bounds and preview media items, to a
 * versioned binary file in the app's files directory, and reads it back. save and load share one
 * field order and one storageLock, so reads, writes, pruning and deletion in this object run one
 * at a time. removeFolderTree runs load and then save under that same lock. Any read problem,
 * including a missing file or a version other than 2, gives an empty list instead of an exception.
 * A failed save leaves the previous file in place through AtomicFile.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.obvoto.shared.folderAlbumName
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object AlbumsCache {
    private const val CACHE_FILE_NAME = "albums_snapshot.bin"
    private const val CACHE_TEMP_FILE_NAME = "albums_snapshot.bin.tmp"
    /**
     * save writes this first, and load treats any other value as no cache, so it has to change
     * whenever the field layout below changes.
     */
    private const val CACHE_VERSION = 2
    private val storageLock = Any()

    fun load(context: Context): List<Album> {
        return synchronized(storageLock) {
            val cacheFile = AtomicFile(File(context.filesDir, CACHE_FILE_NAME))
            // Any exception inside, such as a missing file, a truncated stream or a failed
            // require, is turned into an empty list by getOrDefault.
            runCatching {
                DataInputStream(BufferedInputStream(cacheFile.openRead())).use { input ->
                    val version = input.readInt()
                    // This return exits load itself, because synchronized, runCatching and use are
                    // all inline.
                    if (version != CACHE_VERSION) return emptyList()

                    val albumCount = input.readInt()
                    // Checks the count before it sizes the ArrayList, so a corrupt value fails
                    // here instead of in the allocation.
                    require(albumCount in 0..100_000)

                    val albums = ArrayList<Album>(albumCount)
                    repeat(albumCount) {
                        // Fields are read in exactly the order save writes them, so audioCount
                        // comes fourth here even though Album takes it last.
                        val rawName = input.readUTF()
                        val albumId = input.readLong()
                        val folderPath = input.readNullableString()
                        val mediaCount = input.readInt()
                        val photoCount = input.readInt()
                        val videoCount = input.readInt()
                        val audioCount = input.readInt()
                        val totalSize = input.readLong()
                        val earliestDateAdded = input.readLong()
                        val latestDateAdded = input.readLong()
                        val earliestDateModified = input.readLong()
                        val latestDateModified = input.readLong()
                        val mediaItemCount = input.readInt()

                        // An album with more than 32 items fails this require, and runCatching
                        // then empties the whole result, not just this album.
                        require(mediaItemCount in 0..32)
                        val mediaItems = ArrayList<MediaItemObj>(mediaItemCount)
                        repeat(mediaItemCount) {
                            mediaItems.add(
                                MediaItemObj(
                                    id = input.readLong(),
                                    uri = input.readNullableString()?.let { Uri.parse(it) },
                                    nameRaw = input.readNullableString(),
                                    folderName = input.readNullableString(),
                                    folderPath = input.readNullableString(),
                                    size = input.readLong(),
                                    mediaType = input.readInt(),
                                    mimeType = input.readNullableString(),
                                    duration = input.readLong(),
                                    dateAdded = input.readLong(),
                                    dateModified = input.readLong(),
                                    timestampFavorite = input.readLong(),
                                )
                            )
                        }

                        // save stores album.name, and here that name goes back through
                        // folderAlbumName with the folder path to rebuild the display name.
                        val name = folderAlbumName(
                            label = rawName,
                            folderPath = folderPath,
                        )
                        albums.add(
                            Album(
                                name = name,
                                id = albumId,
                                mediaItems = mediaItems,
                                folderPath = folderPath,
                                mediaCount = mediaCount,
                                photoCount = photoCount,
                                videoCount = videoCount,
                                totalSize = totalSize,
                                earliestDateAdded = earliestDateAdded,
                                latestDateAdded = latestDateAdded,
                                earliestDateModified = earliestDateModified,
                                latestDateModified = latestDateModified,
                                audioCount = audioCount,
                            )
                        )
                    }
                    albums
                }
            }.getOrDefault(emptyList())
        }
    }

    fun save(context: Context, albums: List<Album>) {
        synchronized(storageLock) {
            // startWrite hands out a stream to a separate file, and the real file is replaced only
            // by finishWrite.
            val cacheFile = AtomicFile(File(context.filesDir, CACHE_FILE_NAME))
            var output: FileOutputStream? = null
            try {
                output = cacheFile.startWrite()
                DataOutputStream(BufferedOutputStream(output)).apply {
                    writeInt(CACHE_VERSION)
                    writeInt(albums.size)
                    // This must match load's read order field for field. Counts above load's
                    // limits, 100,000 albums or 32 items in an album, make the whole file read
                    // back empty.
                    albums.forEach { album ->
                        writeUTF(album.name)
                        writeLong(album.id)
                        writeNullableString(album.folderPath)
                        writeInt(album.mediaCount)
                        writeInt(album.photoCount)
                        writeInt(album.videoCount)
                        writeInt(album.audioCount)
                        writeLong(album.totalSize)
                        writeLong(album.earliestDateAdded)
                        writeLong(album.latestDateAdded)
                        writeLong(album.earliestDateModified)
                        writeLong(album.latestDateModified)
                        writeInt(album.mediaItems.size)
                        album.mediaItems.forEach { item ->
                            writeLong(item.id)
                            writeNullableString(item.uri?.toString())
                            writeNullableString(item.nameRaw)
                            writeNullableString(item.folderName)
                            writeNullableString(item.folderPath)
                            writeLong(item.size)
                            writeInt(item.mediaType)
                            writeNullableString(item.mimeType)
                            writeLong(item.duration)
                            writeLong(item.dateAdded)
                            writeLong(item.dateModified)
                            writeLong(item.timestampFavorite)
                        }
                    }
                    // Pushes the buffered bytes into output before finishWrite, which syncs and
                    // closes that stream and then commits it.
                    flush()
                }
                cacheFile.finishWrite(output)
            } catch (e: Exception) {
                // A failure after startWrite discards the partial write and keeps the old
                // snapshot, and the exception is swallowed. One such failure is writeUTF rejecting
                // a string over 65,535 encoded bytes.
                output?.let(cacheFile::failWrite)
            }
        }
    }

    /**
     * Drops every cached album whose folderPath makes FolderRenamePaths.rebase return non-null
     * with root as both the old and new root. The file is rewritten only if something was dropped.
     * load and save take storageLock again, which works because Java monitors are reentrant.
     */
    fun removeFolderTree(context: Context, root: String) {
        synchronized(storageLock) {
            val cached = load(context)
            val filtered = cached.filterNot { album ->
                album.folderPath?.let { path ->
                    FolderRenamePaths.rebase(path, oldRoot = root, newRoot = root) != null
                } == true
            }
            if (filtered.size != cached.size) {
                save(context, filtered)
            }
        }
    }

    fun clear(context: Context) {
        synchronized(storageLock) {
            // AtomicFile.delete removes the snapshot and its backup, and the file named with the
            // tmp suffix is deleted separately.
            AtomicFile(File(context.filesDir, CACHE_FILE_NAME)).delete()
            File(context.filesDir, CACHE_TEMP_FILE_NAME).delete()
        }
    }

    /**
     * A nullable string is stored as a boolean presence flag, followed by UTF text only when the
     * flag is true, so null takes one byte.
     */
    @Throws(IOException::class)
    private fun DataInputStream.readNullableString(): String? =
        if (readBoolean()) readUTF() else null

    @Throws(IOException::class)
    private fun DataOutputStream.writeNullableString(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeUTF(value)
    }
}
