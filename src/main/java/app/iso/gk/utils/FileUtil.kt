/*
 * Picks free numbered names for edited photos and videos and builds the ContentValues used to
 * insert them as pending MediaStore Downloads rows under a fixed relative path. There are two name
 * searches, one against a local folder and one against MediaStore rows. Both strip the source
 * extension and forbidden characters, fall back to "Photo" or "Video", then try " 01", " 02" and
 * so on until a name is free. Other helpers copy content URIs into files in the app cache
 * directory and return their absolute paths, sum folder sizes recursively, and read a URI's
 * display name without its extension.
 */
package app.iso.gk.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.Downloads
import android.provider.MediaStore.MediaColumns

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

private const val DEFAULT_PHOTO_NAME = "Photo"
private const val DEFAULT_VIDEO_NAME = "Video"

object FileUtil {
    fun getPicturesFile() : File = getEditedMediaFile()

    fun getVideosFile() : File = getEditedMediaFile()

    /**
     * Pictures and videos both resolve to this one folder, which is created along with any missing
     * parents on first use.
     */
    private fun getEditedMediaFile() : File {
        return ObvoToStorage.editsFolder().apply {
            if (!exists()) mkdirs()
        }
    }

    fun getPicturesContentValues(
        context: Context,
        sourceName: String?,
        width: Int,
        height: Int
    ) : ContentValues {
        // The display name is checked against Downloads rows under the same relative path that is
        // put below, so the name is free where the row will land.
        return ContentValues().apply {
            put(
                MediaColumns.DISPLAY_NAME,
                getNextEditedMediaStoreName(
                    context = context,
                    collection = Downloads.EXTERNAL_CONTENT_URI,
                    relativePath = getEditedMediaRelativePath(),
                    sourceName = sourceName,
                    fallbackName = DEFAULT_PHOTO_NAME,
                    extension = ".jpg"
                )
            )
            // DATE_ADDED is stored in seconds since the epoch, hence the division of milliseconds
            // by 1000.
            put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaColumns.WIDTH, width)
            put(MediaColumns.HEIGHT, height)
            put(MediaColumns.RELATIVE_PATH, getEditedMediaRelativePath())
            // IS_PENDING is set so the new row starts out pending, which MediaStore uses to hide
            // an item while it is still being written.
            put(MediaStore.MediaColumns.IS_PENDING, true)
        }
    }

    fun getVideoContentValues(
        context: Context,
        sourceName: String?
    ) : ContentValues {
        return ContentValues().apply {
            // One computed name feeds both TITLE and DISPLAY_NAME, so the two columns cannot
            // differ.
            val editedMediaName =
                getNextEditedMediaStoreName(
                    context = context,
                    collection = Downloads.EXTERNAL_CONTENT_URI,
                    relativePath = getEditedMediaRelativePath(),
                    sourceName = sourceName,
                    fallbackName = DEFAULT_VIDEO_NAME,
                    extension = ".mp4"
                )
            put(MediaStore.Video.VideoColumns.TITLE, editedMediaName)
            put(MediaStore.Video.VideoColumns.DISPLAY_NAME, editedMediaName)
            put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.VideoColumns.RELATIVE_PATH, getEditedMediaRelativePath())
            // Unlike DATE_ADDED, DATE_TAKEN is given in milliseconds.
            put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis())
            put(MediaStore.Video.VideoColumns.IS_PENDING, true)
        }
    }

    /**
     * JvmName renames the property getter, which would otherwise compile to
     * getEditedMediaRelativePath() and clash on the JVM with the function of the same name below.
     */
    @get:JvmName("editedMediaRelativePathValue")
    internal val editedMediaRelativePath: String get() = getEditedMediaRelativePath()

    /**
     * Has no trailing slash; mediaStoreNameExists appends one before comparing against
     * RELATIVE_PATH.
     */
    internal fun getEditedMediaRelativePath() =
        "obvoTo/obvoTo Edits"

    fun getNextEditedPhotoFileName(sourceName: String?) =
        getNextEditedFileName(getPicturesFile(), sourceName, DEFAULT_PHOTO_NAME, ".jpg")

    fun getNextEditedVideoFileName(sourceName: String?) =
        getNextEditedFileName(getVideosFile(), sourceName, DEFAULT_VIDEO_NAME, ".mp4")

    /**
     * Counts up from 1 and returns the first numbered name with no file in the directory. For
     * example, with source "Beach.png" and "Beach 01.jpg" already present, it returns "Beach
     * 02.jpg". The loop has no upper bound.
     */
    private fun getNextEditedFileName(
        directory: File,
        sourceName: String?,
        fallbackName: String,
        extension: String
    ): String {
        val baseName = sanitizeFileBaseName(sourceName, fallbackName)
        var nextNumber = 1
        while (true) {
            val candidate = buildNumberedName(baseName, nextNumber, extension)
            if (!File(directory, candidate).exists()) return candidate
            nextNumber++
        }
    }

    /**
     * Same search as getNextEditedFileName, but each candidate costs one ContentResolver query
     * against the collection and relative path instead of a file check.
     */
    private fun getNextEditedMediaStoreName(
        context: Context,
        collection: android.net.Uri,
        relativePath: String,
        sourceName: String?,
        fallbackName: String,
        extension: String
    ): String {
        val baseName = sanitizeFileBaseName(sourceName, fallbackName)
        var nextNumber = 1
        while (true) {
            val candidate = buildNumberedName(baseName, nextNumber, extension)
            if (!mediaStoreNameExists(context, collection, relativePath, candidate)) return candidate
            nextNumber++
        }
    }

    private fun mediaStoreNameExists(
        context: Context,
        collection: android.net.Uri,
        relativePath: String,
        fileName: String
    ): Boolean {
        // Normalizes to exactly one trailing separator, so "a/b" and "a/b/" both match a stored
        // "a/b/".
        val normalizedRelativePath = relativePath.trimEnd(File.separatorChar) + File.separator
        // Any row matching both name and path means the name is taken; a null cursor falls through
        // to false and counts as free.
        context.contentResolver.query(
            collection,
            arrayOf(MediaColumns._ID),
            "${MediaColumns.DISPLAY_NAME}=? AND ${MediaColumns.RELATIVE_PATH}=?",
            arrayOf(fileName, normalizedRelativePath),
            null
        )?.use { cursor ->
            return cursor.moveToFirst()
        }
        return false
    }

    private fun sanitizeFileBaseName(sourceName: String?, fallbackName: String): String {
        // Using the name itself as the default drops only the last extension: "clip.final.mov"
        // becomes "clip.final", and a name with no dot stays whole.
        val source = sourceName?.substringBeforeLast('.', sourceName)
        // The characters \ / : * ? " < > | become underscores, then surrounding whitespace is
        // trimmed.
        val sanitized = source?.replace("[\\\\/:*?\"<>|]".toRegex(), "_")?.trim()
        // A null source, or one left empty after trimming, falls back to the default. For example,
        // ".jpg" strips to "" and becomes "Photo".
        return sanitized?.takeIf { it.isNotEmpty() } ?: fallbackName
    }

    private fun buildNumberedName(baseName: String, number: Int, extension: String): String {
        // Numbers are padded to two digits, so 3 gives "Photo 03.jpg", while 100 gives "Photo
        // 100.jpg" with no truncation.
        return "${baseName} ${number.toString().padStart(2, '0')}${extension}"
    }

    /**
     * Sums file lengths under dir recursively. A null or missing dir gives 0, and a directory
     * whose listFiles returns null adds nothing.
     */
    fun getFolderSize(dir: File?): Long {
        var totalSize = 0L

        if (dir == null || !dir.exists()) {
            return totalSize
        }

        val files = dir.listFiles()
        files?.forEach { file ->
            totalSize += if (file.isDirectory) {
                getFolderSize(file)
            } else {
                file.length()
            }
        }

        return totalSize
    }

    /**
     * Returns the first row's display name without its last extension, or null when there is no
     * cursor, no row, or no DISPLAY_NAME column.
     */
    fun getFileName(uri: Uri, context: Context): String? {
        var name: String? = null
        val returnCursor = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
        returnCursor?.use {
            if (it.moveToFirst()) {
                val nameIndex = it.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                if (nameIndex != -1) {
                    val displayName: String = it.getString(nameIndex)
                    name = displayName.substringBeforeLast('.', displayName)
                }
            }
        }
        return name
    }

    /**
     * Copies the URI's content into a cache file named from the current time and the given
     * extension, and returns its path, or null if opening or copying throws.
     */
    fun copyUriToTempFile(uri: Uri, context: Context, extension: String = ""): String? {
        return try {
            val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
            val tempFile = File(context.cacheDir, "temp_file_${System.currentTimeMillis()}.${extension}")

            inputStream?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }

            tempFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Each URI is copied to an extensionless cache file named from the current time. URIs that
     * throw or open to null are skipped, so the result can be shorter than the input and its
     * indexes need not match.
     */
    fun convertUrisToPaths(videos: List<Uri>, context: Context): List<String> {
        val paths = mutableListOf<String>()
        val contentResolver = context.contentResolver

        for (videoUri in videos) {
            try {
                val inputStream = contentResolver.openInputStream(videoUri)
                if (inputStream != null) {
                    val videoFile = File(context.cacheDir, "video_${System.currentTimeMillis()}")
                    val outputStream = FileOutputStream(videoFile)
                    inputStream.copyTo(outputStream)
                    inputStream.close()
                    outputStream.close()
                    paths.add(videoFile.absolutePath)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return paths
    }

    /**
     * Skips failing URIs like convertUrisToPaths, but createTempFile gives each copy a unique
     * "media_" name with the given extension.
     */
    fun copyUrisToTempFiles(uris: List<Uri>, context: Context, extension: String): List<String> {
        val paths = mutableListOf<String>()
        val contentResolver = context.contentResolver

        for (uri in uris) {
            try {
                val inputStream = contentResolver.openInputStream(uri)
                if (inputStream != null) {
                    val tempFile = File.createTempFile("media_", ".$extension", context.cacheDir)
                    val outputStream = FileOutputStream(tempFile)
                    // Both streams are closed by use, even when the copy throws.
                    outputStream.use { outStream ->
                        inputStream.use { inStream ->
                            inStream.copyTo(outStream)
                        }
                    }
                    paths.add(tempFile.absolutePath)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return paths
    }
}
