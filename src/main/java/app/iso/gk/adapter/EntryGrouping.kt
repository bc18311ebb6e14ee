/*
 * Groups file entries by their parent folder path, for use with Kotlin's Grouping operations.
 */
package app.iso.gk.adapter

import app.iso.gk.utils.FileBrowser

import kotlin.collections.Grouping

private class EntryGrouping(
    private val source: Iterable<FileBrowser.Entry>
) : Grouping<FileBrowser.Entry, String> {
    override fun sourceIterator(): Iterator<FileBrowser.Entry> =
        source.iterator()

    /**
     * Paths with no slash, or like "/a.txt", map to "/".
     */
    override fun keyOf(element: FileBrowser.Entry): String =
        element.path.substringBeforeLast('/', "/").ifEmpty { "/" }
}
