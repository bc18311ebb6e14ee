package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.io.IOException

/** Lists the media under the folders of a folder scan. */
object DuplicateFolderSource {
    class FolderUnavailable(folder: String) :
        IOException("$folder could not be read. Check access to this folder and scan again.")

    /**
     * Walks each folder (its subfolders too when the options say so) and returns the accepted
     * media once each. [onDiscovery] receives what was found so far; [progress] the running count.
     */
    suspend fun media(
        context: Context,
        trees: List<Uri>,
        options: DuplicateScanOptions,
        onDiscovery: (suspend (() -> List<MediaItemObj>) -> Unit)? = null,
        progress: suspend (Int) -> Unit = {},
    ): List<MediaItemObj> {
        val merged = LinkedHashMap<String, MediaItemObj>()
        for (tree in trees) {
            val path = ScanTransferGuard.treePath(tree) ?: throw FolderUnavailable(tree.toString())
            val root = File(path)
            if (!root.isDirectory || !root.canRead()) throw FolderUnavailable(path)
            val found = mutableListOf<MediaItemObj>()
            val discovery = onDiscovery?.let {
                val partial = DuplicateFolderMergedDiscovery(it, merged)
                val relay: suspend (() -> List<MediaItemObj>) -> Unit = { items -> partial(items) }
                relay
            }
            val counted = DuplicateFolderOffsetProgress(progress, merged.size)
            val visit = DuplicateFolderFileVisitor(options, found, context, discovery) { counted(it) }
            root.walkTopDown()
                .onEnter { options.recursive || it == root }
                .filter { it.isFile }
                .forEach { visit(it) }
            found.forEach { merged.putIfAbsent(it.uri.toString(), it) }
            progress(merged.size)
        }
        return merged.values.toList()
    }
}
