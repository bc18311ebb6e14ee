/*
 * Stateless rules deciding whether media is hidden by id settings, a dot-folder or a generated
 * thumbnail folder.
 */
package app.iso.gk.utils

/** Pure media visibility rules. */
object MediaVisibilityPolicy {
  fun isGeneratedThumbnail(folderPath: String?, documentLocation: String? = null): Boolean {
    return sequenceOf(folderPath, documentLocation)
      .filterNotNull()
      .any { path ->
        val parts = path.replace('\\', '/').lowercase().split('/').map { it.substringAfterLast(':') }
        ".thumbnails" in parts || parts.zipWithNext().any { (parent, child) ->
          parent == ".obvoto" && child == "thumbnails"
        }
      }
  }

  fun isHiddenFolder(path: String?): Boolean {
    if (path == null) return false
    val visibleDotDirectories = setOf(".", "..")
    // Any segment whose name starts with a dot hides the path, except "." and "..";
    // "primary:.secret/x" is hidden because ".secret" follows the colon.
    return path.replace('\\', '/').split('/').any {
      val name = it.substringAfterLast(':')
      name.startsWith(".") && it !in visibleDotDirectories
    }
  }

  fun isVisible(
    id: Long,
    folderPath: String?,
    showHidden: Boolean,
    hidden: Set<String>,
    excluded: Set<String>,
    documentLocation: String? = null
  ): Boolean {
    // Order matters: exclusion beats showHidden, and showHidden bypasses both hidden ids and
    // folder rules.
    if (id.toString() in excluded) return false
    if (showHidden) return true
    if (id.toString() in hidden) return false
    return !isGeneratedThumbnail(folderPath, documentLocation) &&
      !isHiddenFolder(folderPath) && !isHiddenFolder(documentLocation)
  }
}
