package app.iso.gk.utils

import android.net.Uri
import android.provider.MediaStore

/** MediaStore locations and the selection the library reads its media with. */
object CursorUtils {
    val CONTENT_URI: Uri = MediaStore.Files.getContentUri("external")

    /** Audio, documents and visual media, as the library lists them. */
    val LIBRARY_SELECTION: String get() = MediaTypeSupport.mediaStoreSelection

    /** The collection an item of this MediaStore media type lives in. */
    fun getMediaContentUri(type: Int): Uri = when (type) {
        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        else -> CONTENT_URI
    }
}
