/*
 * Keeps the media item list as a versioned binary snapshot in the app's files directory, written
 * through AtomicFile so that a failed save leaves the previous snapshot in place. save writes the
 * version, a MediaStoreDelta checkpoint string, the item count, then a fixed field sequence per
 * item. load reads the same sequence back, restores the delta and filters the items. All three
 * methods are synchronized on the object, so load, save and clear never interleave.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import app.iso.gk.model.MediaItemObj
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

object MediaItemsCache {
  private const val CACHE_FILE_NAME = "media_items_snapshot.bin"
  private const val CACHE_TEMP_FILE_NAME = "$CACHE_FILE_NAME.tmp"
  /**
   * load accepts versions 3 through this value. Only version 4 and above carry the delta string.
   */
  private const val CACHE_VERSION = 4

  @Synchronized
  fun load(context: Context): List<MediaItemObj> {
    val file = File(context.filesDir, CACHE_FILE_NAME)
    if (!file.exists()) {
      return emptyList()
    }
    return runCatching {
        DataInputStream(BufferedInputStream(AtomicFile(file).openRead())).use { input ->
          val version = input.readInt()
          // Any version outside 3..CACHE_VERSION, including a newer one, returns an empty list
          // from load itself.
          if (version !in 3..<CACHE_VERSION + 1) {
            return emptyList()
          }
          // Version 3 files have no delta field, so an empty string is restored instead, as clear
          // also does.
          val delta = if (version >= 4) input.readUTF() else ""
          MediaStoreDelta.restore(context, delta)
          val strings = HashMap<String, String>()

          // Reuses one String instance per distinct value, so repeated folder names, paths and
          // MIME types across many items share storage.
          fun String?.intern(): String? {
            if (this == null) return null
            return strings.getOrPut(this) { this }
          }

          val size = input.readInt()
          val items = ArrayList<MediaItemObj>(size)
          val recycleBinCatalog = RecycleBinUtil.CatalogClassifier()

          repeat(size) {
            // Reads must follow exactly the field order written in save; changing either side
            // without changing the version misparses existing files.
            val item = MediaItemObj(
              id = input.readLong(),
              uri = input.readNullableString()?.let { Uri.parse(it) },
              nameRaw = input.readNullableString(),
              folderName = input.readNullableString().intern(),
              folderPath = input.readNullableString().intern(),
              size = input.readLong(),
              mediaType = input.readInt(),
              mimeType = input.readNullableString().intern(),
              duration = input.readLong(),
              dateAdded = input.readLong(),
              dateModified = input.readLong(),
              timestampFavorite = input.readLong()
            )
            // Non-visual media types are dropped unless the recycle-bin catalog contains the item.
            if (MediaTypeSupport.isVisualType(item.mediaType) || recycleBinCatalog.contains(item)) {
              items.add(item)
            }
          }
          items
        }
      }
      .getOrDefault(emptyList())
  }

  @Synchronized
  fun save(context: Context, mediaItems: List<MediaItemObj>) {
    val cacheFile = File(context.filesDir, CACHE_FILE_NAME)
    val atomicFile = AtomicFile(cacheFile)
    var stream: FileOutputStream? = null
    runCatching {
        // stream is held outside the block so that failWrite can receive it; it stays null if
        // startWrite itself throws.
        stream = atomicFile.startWrite()
        val output = DataOutputStream(BufferedOutputStream(stream))
        output.writeInt(CACHE_VERSION)
        output.writeUTF(MediaStoreDelta.checkpoint(context))
        output.writeInt(mediaItems.size)
        mediaItems.forEach { item ->
          output.writeLong(item.id)
          output.writeNullableString(item.uri?.toString())
          output.writeNullableString(item.nameRaw)
          output.writeNullableString(item.folderName)
          output.writeNullableString(item.folderPath)
          output.writeLong(item.size)
          output.writeInt(item.mediaType)
          output.writeNullableString(item.mimeType)
          output.writeLong(item.duration)
          output.writeLong(item.dateAdded)
          output.writeLong(item.dateModified)
          output.writeLong(item.timestampFavorite)
        }
        output.flush()
        // finishWrite replaces the old snapshot only after everything is written; on any failure,
        // failWrite discards the partial write.
        atomicFile.finishWrite(stream)
      }
      .onFailure { atomicFile.failWrite(stream) }
  }

  @Synchronized
  fun clear(context: Context) {
    AtomicFile(File(context.filesDir, CACHE_FILE_NAME)).delete()
    // Also removes a leftover file with the .tmp name, then resets the stored delta.
    File(context.filesDir, CACHE_TEMP_FILE_NAME).delete()
    MediaStoreDelta.restore(context, "")
  }

  /**
   * Each nullable string is a presence boolean followed by UTF data. writeUTF throws on more than
   * 65535 encoded bytes, which makes save fail and keep the old file.
   */
  private fun DataInputStream.readNullableString(): String? = if (readBoolean()) readUTF() else null

  private fun DataOutputStream.writeNullableString(value: String?) {
    writeBoolean(value != null)
    if (value != null) {
      writeUTF(value)
    }
  }
}
