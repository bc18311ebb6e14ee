/*
 * Decides which file-browser rows to show and how to title the header. filter narrows rows by a
 * name search, a letter set and a media kind computed by kind, and keeps the folders above each
 * match. storage and overview find the enclosing root of a path and a display name for it.
 */
package app.iso.gk.utils

import java.util.HashSet

object FilesHeaderEntries {
  fun kind(entry: FileBrowser.Entry): Int = if (entry.directory) {
    0
  } else {
    // A nonzero media type wins, then the document kind's filter, and 0 when neither applies.
    MediaTypeSupport.resolveMediaType(0, null, entry.name).takeIf {
      it != 0
    } ?: DocumentKind.of(null, entry.name)?.filter ?: 0
  }

  fun filter(rows: List<FileBrowser.Entry>, query: String, letters: Set<String>, type: Int): List<FileBrowser.Entry> {
    // With no query, no letters and type 0, the same list comes back untouched.
    if (query.isBlank() && letters.isEmpty() && type == 0) return rows
    val directories = rows.filter { it.directory }
    val parents = directories.associateBy { it.path }
    val keep = HashSet<String>()
    val search = NameSearch.prepare(query.trim().lowercase())
    rows.forEach { entry ->
      if ((entry.directory || type == 0 || kind(entry) == type) &&
        search.matches(entry.name) && AlphabetSearchFilter.matches(entry.name, letters)) {
        keep += entry.path
        // Keep every listed ancestor folder of a match.
        var parent = entry.path.substringBeforeLast('/', "")
        // Walks up one segment at a time and stops at the first ancestor that is not a listed row
        // or was already kept, because that ancestor's own parents were kept when it was added. A
        // match at /a/b/c.txt with /a and /a/b listed keeps both.
        while (parent in parents && keep.add(parent)) parent = parent.substringBeforeLast('/', "")
      }
    }
    // Filtering the input again keeps the original row order.
    return rows.filter { it.path in keep }
  }

  fun storage(path: String?, roots: List<FileBrowser.Entry>): FileBrowser.Entry? =
    path?.let { roots.filter { root -> FileBrowser.within(it, root.path) }.maxByOrNull { it.path.length } }

  fun overview(path: String?, roots: List<FileBrowser.Entry>): String =
    roots.firstOrNull { it.path == path }?.name ?: path?.trimEnd('/')?.substringAfterLast('/')
      ?.takeIf { it.isNotBlank() } ?: "Files"
}
