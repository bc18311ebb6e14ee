package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DocumentKind
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FilesHeaderEntries
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Per-filter header counts and the image/video shortcuts for the visible rows. */
internal class FilesRenderPrepared(
    val matched: List<FileBrowser.Entry>,
    val indexed: List<MediaItemObj>,
    val visible: List<FileBrowser.Entry>,
) {
    // The scans poll ensureActive() every 64 items so a cancelled run stops early.
    suspend fun CoroutineScope.compute(): Pair<IntArray, List<MediaItemObj>> {
        // Header counts indexed by filter kind.
        val counts = IntArray((DocumentKind.entries.maxOf { it.`filter` }).coerceAtLeast(3) + 1)
        // Holds only file paths, so an indexed item the listing already counted is skipped.
        val countedPaths = HashSet<String>()
        matched.forEachIndexed { i, entry ->
            if (i % 64 == 0) ensureActive()
            val kind = FilesHeaderEntries.kind(entry)
            if (!entry.directory) countedPaths += entry.path
            // Kind 0 and out-of-range kinds are never counted.
            if (kind > 0 && kind < counts.size) counts[kind]++
        }
        // Walks the ancestors only, for example "/a/b/c.jpg" checks "/a/b", then "/a". Stops at
        // the empty string, so "/" never matches.
        fun inFolders(path: String, folders: Set<String>): Boolean {
            var parent = path.substringBeforeLast('/', "")
            while (parent.isNotEmpty()) {
                if (parent in folders) return true
                parent = parent.substringBeforeLast('/', "")
            }
            return false
        }
        // Also count indexed media under the matched folders that the listing didn't count yet.
        val matchedFolders = HashSet(matched.filter { it.directory }.map { it.path })
        indexed.forEachIndexed { i, scanned ->
            if (i % 64 == 0) ensureActive()
            // Uses name when nameRaw is null. A null folder gives a path relative to nothing.
            val path = File(scanned.folderPath ?: "", scanned.nameRaw ?: scanned.name).path
            if (path in countedPaths) return@forEachIndexed
            if (!inFolders(path, matchedFolders)) return@forEachIndexed
            // Marks the path so a repeated indexed item is counted once.
            countedPaths += path
            val kind = when {
                scanned.isImage -> 1
                scanned.isAudio -> 2
                scanned.isVideo -> 3
                else -> DocumentKind.of(scanned.mimeType, scanned.nameRaw ?: scanned.name)?.`filter` ?: 0
            }
            if (kind > 0 && kind < counts.size) counts[kind]++
        }
        // Shortcuts: indexed images and videos that are visible files or lie under visible
        // folders, deduplicated by uri (or id when there is none).
        val folders = HashSet(visible.filter { it.directory }.map { it.path })
        val files = HashSet(visible.filter { !it.directory }.map { it.path })
        val media = indexed.filterIndexed { i, obj ->
            if (i % 64 == 0) ensureActive()
            if (!obj.isImage && !obj.isVideo) return@filterIndexed false
            val path = File(obj.folderPath ?: "", obj.nameRaw ?: obj.name).path
            path in files || inFolders(path, folders)
        }.distinctBy { it.uri?.toString() ?: "id:${it.id}" }
        return counts to media
    }
}
