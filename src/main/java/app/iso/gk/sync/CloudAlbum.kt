package app.iso.gk.sync

/** A peer's cloud folder and its files, presented as an album. */
data class CloudAlbum(
    val peer: String,
    val device: String,
    val root: ViewingEntry,
    val files: List<ViewingEntry>
) {
    /**
     * For example, peer "a" and root "b" give "jg-cloud/a/b".
     */
    val key = "jg-cloud/$peer/${root.root}"

    val visual = files.filter { !it.directory && RemoteFolderView.visual(it.name) }
}
