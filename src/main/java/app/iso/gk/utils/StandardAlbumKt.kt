/*
 * Sorts folder paths into standard albums by reducing each path to a lowercase, storage-relative
 * form and matching it against fixed folder names.
 */
@file:JvmName("StandardAlbumKt")

package app.iso.gk.utils

private val INTERNAL_STORAGE = Regex("^/storage/emulated/[0-9]+/")
private val EXTERNAL_VOLUME = Regex("^/storage/[^/]+/")

/** Maps a file path to its standard album, or null for every other location. Matching is
 *  case-insensitive. */
fun standardStorageAlbum(path: String): StandardAlbum? {
    // Trailing slashes and the /storage/emulated/N/ or /sdcard/ prefix are stripped, so
    // /storage/emulated/0/DCIM/Camera/ becomes dcim/camera.
    val relative = path.trimEnd('/').lowercase()
        .replaceFirst(INTERNAL_STORAGE, "")
        .removePrefix("/sdcard/")
    // Download folders match only here, before any external volume prefix is removed, so a
    // Download folder on another volume maps to null.
    if (relative in setOf("download", "downloads", "dcim/download", "dcim/downloads"))
        return StandardAlbum.DOWNLOADS
    return when (relative.replaceFirst(EXTERNAL_VOLUME, "")) {
        "dcim/camera" -> StandardAlbum.CAMERA
        "dcim/screenshots", "pictures/screenshots" -> StandardAlbum.SCREENSHOTS
        "dcim/screenrecordings", "dcim/screen recordings" -> StandardAlbum.RECORDINGS
        "dcim/j gallery edits", "dcim/obvoto edits",
        "obvoto/obvoto edits",
        "download/obvoto/obvoto edits",
        "downloads/obvoto/obvoto edits" -> StandardAlbum.EDITS
        else -> null
    }
}
