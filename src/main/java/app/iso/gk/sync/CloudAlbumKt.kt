/*
 * Lists a peer's cloud roots as albums by paging listings through a caller-supplied loader, and
 * can move cloud rows to the front. streamDirectory follows page cursors until one is empty, and
 * cloudAlbums runs it once per non-blank root.
 */
@file:JvmName("CloudAlbumKt")

package app.iso.gk.sync

suspend fun streamDirectory(
    load: suspend (String, String, String) -> ViewingPage,
    root: String,
    path: String
): List<ViewingEntry> {
    val entries = LinkedHashMap<String, ViewingEntry>()
    var cursor = ""
    do {
        val page = load(root, path, cursor)
        // A repeated name replaces the entry but keeps its first position.
        page.entries.forEach { if (RemoteFolderView.visibleName(it.name)) entries[it.name] = it }
        val next = page.next
        // A cursor must strictly increase, so a repeated or backward one cannot loop forever.
        check(next.isEmpty() || next > cursor) { "Invalid folder listing" }
        cursor = next
    } while (cursor.isNotEmpty())
    return entries.values.toList()
}

suspend fun cloudAlbums(
    peer: String,
    device: String,
    load: suspend (String, String, String) -> ViewingPage
): List<CloudAlbum> = load("", "", "").entries
    .filter { it.root.isNotBlank() }
    .map { CloudAlbum(peer, device, it, streamDirectory(load, it.root, "")) }
    .filter { album -> album.visual.isNotEmpty() || album.files.any { it.directory } }

fun <T> cloudPriority(rows: List<T>, first: Boolean, isCloud: (T) -> Boolean): List<T> =
    if (first) rows.sortedBy { !isCloud(it) } else rows
