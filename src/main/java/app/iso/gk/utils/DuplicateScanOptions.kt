package app.iso.gk.utils

import android.provider.MediaStore

/**
 * What a duplicate scan covers: the media kinds, whether subfolders are walked, and whether files
 * are compared by name and size, by content, or both.
 */
data class DuplicateScanOptions(
    val includePhotos: Boolean = true,
    val includeVideos: Boolean = true,
    val includeAudio: Boolean = true,
    val includeUnknown: Boolean = false,
    val recursive: Boolean = true,
    val metadata: Boolean = false,
    val content: Boolean = true,
    val sizeOnly: Boolean = false,
) {
    val needsContent: Boolean get() = content
    val usesMetadataRules: Boolean get() = metadata
    val metadataOnly: Boolean get() = metadata && !content
    val combined: Boolean get() = metadata && content
    val nameOrSize: Boolean get() = metadata
    val nameAndSize: Boolean get() = !metadata && !content

    fun withComparison(metadata: Boolean, content: Boolean) = copy(metadata = metadata, content = content)

    /** Whether a file of this MediaStore media type belongs to the scan. */
    fun accepts(type: Int): Boolean = when (type) {
        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> includePhotos
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> includeVideos
        MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO -> includeAudio
        else -> includeUnknown
    }

    /** Bit flags as saved with scans; the default options encode as 7. */
    fun encode(): Int =
        (if (includePhotos) PHOTOS else 0) or (if (includeVideos) VIDEOS else 0) or
            (if (includeAudio) AUDIO else 0) or (if (includeUnknown) UNKNOWN else 0) or
            (if (metadata) METADATA else 0) or (if (!content) NO_CONTENT else 0) or
            (if (!recursive) FLAT else 0)

    companion object {
        private const val PHOTOS = 1
        private const val VIDEOS = 2
        private const val AUDIO = 4
        private const val UNKNOWN = 8
        private const val METADATA = 16
        private const val NO_CONTENT = 32
        private const val FLAT = 64

        fun decode(value: Int) = DuplicateScanOptions(
            includePhotos = value and PHOTOS != 0,
            includeVideos = value and VIDEOS != 0,
            includeAudio = value and AUDIO != 0,
            includeUnknown = value and UNKNOWN != 0,
            recursive = value and FLAT == 0,
            metadata = value and METADATA != 0,
            content = value and NO_CONTENT == 0,
        )
    }
}
