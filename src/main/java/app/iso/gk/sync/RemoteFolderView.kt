/*
 * Defines operation names, page and chunk sizes and file-type lists for browsing a remote folder.
 * requireAccess combines them: the root must still be granted, every path segment must be visible,
 * and reads, downloads and thumbnails are limited to matching file types.
 */
package app.iso.gk.sync

internal object RemoteFolderView {
    const val download = "viewDownload"
    const val list = "viewList"
    const val read = "viewRead"
    const val roots = "viewRoots"
    const val session = "jg:view:1"
    const val thumbnail = "viewThumbnail"
    const val pageSize = 100
    const val chunkSize = 128 * 1024

    val photos =
        setOf("jpg", "jpeg", "png", "webp", "heic", "heif", "gif", "avif")
    val videos = setOf("mp4", "mov", "m4v", "webm", "mkv", "3gp")
    val audio = setOf("mp3", "aac", "m4a", "ogg", "wav", "flac", "opus")
    val documents = setOf("pdf", "txt", "md", "xlsx", "docx")

    fun visibleName(name: String): Boolean =
        name.isNotBlank() && !name.startsWith('.') && name.length <= 255 &&
            name.none { it == '/' || it == '\\' || it.isISOControl() }

    /**
     * Empty segments from leading, trailing or doubled slashes fail, and so do ".." segments
     * because they start with a dot.
     */
    fun validPath(path: String): Boolean = path.length <= 2048 && path.split('/').all(::visibleName)

    fun visual(name: String): Boolean {
        // A name without a dot gives an empty extension, which matches no set.
        val extension = name.substringAfterLast('.', "").lowercase()
        return extension in photos || extension in videos
    }

    fun media(name: String): Boolean {
        val extension = name.substringAfterLast('.', "").lowercase()
        return extension in (photos + videos + audio + documents)
    }

    fun requireAccess(granted: Set<String>, root: String, path: String, op: String) {
        require(op in setOf(list, read, thumbnail, download))
        // A revoked root raises IllegalStateException, while malformed requests raise
        // IllegalArgumentException.
        check(root in granted) { "Folder access was revoked" }
        // An empty path is allowed only for listing the root.
        require((path.isEmpty() && op == list) || validPath(path))
        require(!(op in setOf(read, download) && !media(path)))
        require(!(op == thumbnail && !visual(path)))
    }
}
