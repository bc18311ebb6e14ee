/*
 * Classifies files as image, video or audio and builds SQL selection strings for MediaStore Files
 * queries. The same extension and MIME sets feed both the lazily built selection clauses and the
 * per-row fallback in resolveMediaType. A format added to a set therefore changes both what the
 * query returns and how each row is typed. playbackMimeType picks a video MIME type for playback,
 * preferring a recognised MIME value and otherwise deriving one from the file name.
 */
package app.iso.gk.utils

import android.provider.MediaStore

object MediaTypeSupport {
  /**
   * Entries are lowercase and have no dot, because extension() lowercases its result and the
   * selection applies LOWER to DISPLAY_NAME before the LIKE suffix match.
   */
  private val imageExtensions = setOf(
    "jpg", "jpeg", "jpe", "png", "gif", "webp", "bmp", "heic", "heif", "heics", "avif", "avifs",
    "tif", "tiff", "raw", "dng", "cr2", "cr3", "nef", "orf", "rw2", "arw"
  )
  private val videoExtensions = setOf(
    "mp4", "m4v", "mov", "qt", "3gp", "3gpp", "3g2", "webm", "mkv", "avi", "mpg", "mpeg",
    "ts", "m2ts", "mts", "wmv"
  )
  /**
   * Compared against lowercased MIME values in both SQL and Kotlin, so entries must stay
   * lowercase.
   */
  private val imageMimeTypes = setOf(
    "image/jpeg", "image/jpg", "image/png", "image/gif", "image/webp", "image/bmp",
    "image/heic", "image/heif", "image/heic-sequence", "image/heif-sequence", "image/avif",
    "image/avif-sequence", "image/tiff", "image/x-adobe-dng", "image/x-canon-cr2",
    "image/x-canon-cr3", "image/x-nikon-nef", "image/x-olympus-orf", "image/x-panasonic-rw2",
    "image/x-sony-arw"
  )
  private val videoMimeTypes = setOf(
    "video/mp4", "video/m4v", "video/x-m4v", "video/quicktime", "video/3gpp", "video/3gpp2",
    "video/webm", "video/x-matroska", "video/avi", "video/x-msvideo", "video/mpeg", "video/mp2t"
  )

  /**
   * Accepts rows that MediaStore already typed as image or video. It also accepts rows whose type
   * is anything but image, video or audio and whose MIME does not start with audio/, provided the
   * MIME or name matches a known visual format. COALESCE turns a NULL type into 0, so NOT IN still
   * evaluates instead of yielding NULL. For example, a row with NULL type, NULL MIME and name
   * "clip.MKV" passes through LOWER(name) LIKE '%.mkv'.
   */
  val visualMediaStoreSelection: String by lazy {
    val mimeSelection = (imageMimeTypes + videoMimeTypes).joinToString(" OR ") {
      "LOWER(${MediaStore.Files.FileColumns.MIME_TYPE}) = '$it'"
    }
    val extensionSelection = (imageExtensions + videoExtensions).joinToString(" OR ") {
      "LOWER(${MediaStore.Files.FileColumns.DISPLAY_NAME}) LIKE '%.$it'"
    }
    "${MediaStore.Files.FileColumns.MEDIA_TYPE}" + " IN (" +
      "${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}, " +
      "${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}) " +
      "OR (COALESCE(${MediaStore.Files.FileColumns.MEDIA_TYPE}, 0) NOT IN " +
      "(${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}, " +
      "${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}, " +
      "${MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO}) " +
      "AND COALESCE(LOWER(${MediaStore.Files.FileColumns.MIME_TYPE}), '') NOT LIKE 'audio/%' " +
      "AND ($mimeSelection" + " OR " + "$extensionSelection))"
  }

  /**
   * Matches audio by type or MIME prefix, documents by the DocumentKind clause over the MIME and
   * name columns, or any visual row. The visual clause is parenthesised because it mixes OR and
   * AND.
   */
  val mediaStoreSelection: String by lazy {
    "${MediaStore.Files.FileColumns.MEDIA_TYPE} = " +
      "${MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO} OR " +
      "LOWER(${MediaStore.Files.FileColumns.MIME_TYPE}) LIKE 'audio/%' OR " +
      "${DocumentKind.selection(
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.DISPLAY_NAME
      )}" +
      " OR (" + "$visualMediaStoreSelection)"
  }

  /**
   * Returns true for a PDF MIME type in any case or a name ending in ".pdf" in any case; null
   * inputs simply fail that check.
   */
  fun isPdf(mimeType: String?, displayName: String?): Boolean {
    return mimeType.equals("application/pdf", ignoreCase = true) || extension(displayName) == "pdf"
  }

  /**
   * MediaStore's own image, video or audio type is returned unchanged; only other types fall
   * through to MIME and extension checks.
   */
  fun resolveMediaType(mediaStoreType: Int, mimeType: String?, displayName: String?): Int {
    if (
      mediaStoreType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ||
      mediaStoreType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ||
      mediaStoreType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
    ) {
      return mediaStoreType
    }

    val normalizedMimeType = mimeType.orEmpty().lowercase()
    val extension = extension(displayName)
    return when {
      // Audio is tested first, so MIME "audio/mp4" with name "x.mp4" becomes audio even though
      // "mp4" is a video extension.
      normalizedMimeType.startsWith("audio/") ||
        extension in setOf("mp3", "m4a", "aac", "wav", "ogg", "flac", "opus", "amr") ->
        MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
      normalizedMimeType in imageMimeTypes || extension in imageExtensions ->
        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
      normalizedMimeType in videoMimeTypes || extension in videoExtensions ->
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
      // Prefix fallbacks are reached only when no set matched, so an unlisted type such as
      // "image/x-icon" is still typed as image.
      normalizedMimeType.startsWith("image/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
      normalizedMimeType.startsWith("video/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
      else -> MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
    }
  }

  fun isVisualType(type: Int): Boolean {
    return type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ||
      type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
  }

  /**
   * A recognised video MIME is returned as is. Otherwise the extension decides, and an unknown
   * extension returns the normalized MIME, which may be non-video or null when blank. For example,
   * MIME "application/octet-stream" with name "a.MTS" gives "video/mp2t".
   */
  fun playbackMimeType(mimeType: String?, displayName: String?): String? {
    val normalizedMimeType = mimeType.orEmpty().lowercase().takeIf { it.isNotBlank() }
    val extension = extension(displayName)
    if (normalizedMimeType in videoMimeTypes) return normalizedMimeType
    return when (extension) {
      "mov", "qt" -> "video/quicktime"
      "m4v" -> "video/x-m4v"
      "mp4" -> "video/mp4"
      "3gp", "3gpp" -> "video/3gpp"
      "3g2" -> "video/3gpp2"
      "webm" -> "video/webm"
      "mkv" -> "video/x-matroska"
      "avi" -> "video/x-msvideo"
      "ts", "m2ts", "mts" -> "video/mp2t"
      else -> normalizedMimeType
    }
  }

  /**
   * Gives the lowercased text after the last dot, or "" when there is no dot or the name is null;
   * "a.tar.GZ" gives "gz".
   */
  private fun extension(displayName: String?): String {
    return displayName.orEmpty().substringAfterLast('.', "").lowercase()
  }
}
