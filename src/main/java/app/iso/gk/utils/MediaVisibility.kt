/*
 * Decides whether a MediaItemObj should be shown, reading the show-hidden flag and the hidden and
 * excluded id sets from settings once at construction. isVisible checks ids first, then folder
 * rules from MediaVisibilityPolicy.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import app.iso.gk.model.MediaItemObj

/** Media visibility filter; folder checks are cached per instance. */
class MediaVisibility(context: Context) {
  private val showHidden = SettingsSharedPrefs.shouldShowHiddenMedia(context)
  private val hidden = SettingsSharedPrefs.getHiddenMediaIds(context)
  private val excluded = SettingsSharedPrefs.getExcludedMediaIds(context)
  /**
   * Keys are folder paths or document folders; a null key is allowed, so every item without a
   * folder shares one entry.
   */
  private val thumbnailFolders = HashMap<String?, Boolean>()

  fun isVisible(item: MediaItemObj): Boolean {
    // Exclusion applies even when hidden media is shown, while hidden ids apply only when
    // showHidden is false.
    if (
      (excluded.isNotEmpty() || (!showHidden && hidden.isNotEmpty())) &&
        (item.id.toString() in excluded || (!showHidden && item.id.toString() in hidden))
    ) {
      return false
    }
    if (showHidden) return true

    val folder = item.folderPath ?: item.folderName
    val hiddenFolder = thumbnailFolders.getOrPut(folder) {
      MediaVisibilityPolicy.isGeneratedThumbnail(item.folderPath) ||
        MediaVisibilityPolicy.isHiddenFolder(item.folderPath ?: item.folderName)
    }
    if (hiddenFolder) return false
    // For external-storage document URIs, the decoded URI minus its last segment is also tested,
    // so a dot-folder or thumbnail folder seen only in the document path hides the item.
    if (item.uri?.authority == "com.android.externalstorage.documents") {
      val documentPath = Uri.decode(item.uri.toString())
      val documentFolder = documentPath.substringBeforeLast('/')
      if (thumbnailFolders.getOrPut(documentFolder) {
          MediaVisibilityPolicy.isGeneratedThumbnail(null, documentFolder) ||
            MediaVisibilityPolicy.isHiddenFolder(documentFolder)
        }
      ) return false
    }
    return true
  }
}
