/*
 * Builds a folder tree from one folder path per media item, where each list index identifies a
 * media item. init groups indexes by normalized path, picks a root per storage volume and creates
 * every intermediate folder. It then sorts the tree and walks it depth-first. The walk fills
 * mediaOrder with media indexes in tree order, viewerIndex with each index's position in that
 * order, and each folder's totalMedia.
 */
package app.iso.gk.utils

class MediaPathTree(paths: List<String>) {
  class Folder(
    val path: String,
    val name: String,
    val depth: Int,
  ) {
    val media = ArrayList<Int>()
    val children = ArrayList<Folder>()
    var totalMedia = 0
  }

  val roots: List<Folder>
  val keys: Set<String>
  val mediaOrder = ArrayList<Int>(paths.size)
  val viewerIndex = IntArray(paths.size)

  init {
    val folders = mutableMapOf<String, Folder>()
    val rootFolders = mutableMapOf<String, Folder>()
    val grouped = mutableMapOf<String, ArrayList<Int>>()

    paths.indices.forEach { index ->
      val path = paths[index].trimEnd('/').ifEmpty { "/" }
      grouped.getOrPut(path) { arrayListOf() }.add(index)
    }

    grouped.forEach { (path, mediaIndexes) ->
      val parts = path.split('/').filter { it.isNotEmpty() }
      val rootInfo =
        when {
          // "/storage/emulated/0/DCIM/Camera" splits into five parts, and drop(3) leaves DCIM and
          // Camera under the internal storage root.
          path == "/storage/emulated/0" ||
            path.startsWith("/storage/emulated/0/") -> {
            Triple(
              "/storage/emulated/0",
              "Internal Storage",
              parts.drop(3)
            )
          }

          // "/storage/X/Music" becomes root "/storage/X" with one child, Music.
          parts.firstOrNull() == "storage" && parts.size >= 2 -> {
            val volume = parts[1]
            Triple("/storage/$volume", "SD Card ($volume)", parts.drop(2))
          }

          path.startsWith('/') -> {
            Triple("/", "Storage", parts)
          }

          else -> {
            // A relative path uses its first segment as root; an empty one falls back to
            // "Unknown".
            val root = parts.firstOrNull() ?: "Unknown"
            Triple(root, root, parts.drop(1))
          }
        }
      var folder =
        folders.getOrPut(rootInfo.first) {
          Folder(rootInfo.first, rootInfo.second, 0).also { rootFolders[rootInfo.first] = it }
        }
      rootInfo.third.forEach { part ->
        val childPath = folder.path.trimEnd('/') + "/" + part
        folder =
          folders.getOrPut(childPath) {
            Folder(childPath, part, folder.depth + 1).also { folder.children.add(it) }
          }
      }
      folder.media.addAll(mediaIndexes)
    }

    val folderComparator =
      compareBy<Folder> { it.name.lowercase() }.thenBy { it.path }
    val rootComparator =
      compareBy<Folder> { if (it.path == "/storage/emulated/0") 0 else 1 }.then(
        folderComparator
      )

    roots = rootFolders.values.sortedWith(rootComparator)
    roots.forEach { prepare(folderComparator, it) }
    keys = folders.keys
  }

  /**
   * Pre-order walk: a folder's own media go into mediaOrder before its children's, and children
   * are visited in sorted order. It returns the media count of the whole subtree.
   */
  private fun prepare(comparator: Comparator<Folder>, folder: Folder): Int {
    folder.children.sortWith(comparator)
    folder.media.forEach { mediaIndex ->
      viewerIndex[mediaIndex] = mediaOrder.size
      mediaOrder.add(mediaIndex)
    }
    // A folder with 2 media and children totalling 3 and 1 gets 6.
    folder.totalMedia = folder.media.size + folder.children.sumOf { prepare(comparator, it) }
    return folder.totalMedia
  }
}
