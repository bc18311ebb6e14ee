/*
 * Splits media into deletion batches by folder, ordering folders deepest path first, by count of
 * '/' characters, then by name. Within a folder, items sort by duration then uri text and are cut
 * into chunks of at most SIZE.
 */
package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj

object DuplicateBatchPlan {
    const val SIZE = 500

    data class Batch(val label: String, val items: List<MediaItemObj>, val folder: String = label)

    /**
     * Falls back from path to name to the uri's parent text, then to a fixed label.
     */
    fun folder(m: MediaItemObj): String = m.folderPath
        ?: m.folderName
        ?: m.uri?.toString()?.substringBeforeLast('/')
        ?: "Selected media"

    fun plan(items: List<MediaItemObj>): List<Batch> = items.groupBy(::folder)
        .entries
        .sortedWith(compareByDescending<Map.Entry<String, List<MediaItemObj>>> { it.key.count { c -> c == '/' } }.thenBy { it.key })
        .flatMap { (name, values) ->
            val chunks = values.sortedWith(compareBy<MediaItemObj> { it.duration }.thenBy { it.uri.toString() })
                .chunked(SIZE)
            chunks.mapIndexed { index, chunk ->
                val part = if (chunks.size > 1) " · Batch ${index + 1}/${chunks.size}" else ""
                Batch("$name$part", chunk, name)
            }
        }
}
