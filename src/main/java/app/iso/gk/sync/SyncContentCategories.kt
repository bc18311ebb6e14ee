/*
 * Maps synced content to category keys, decides whether each category is on for this device and
 * its peer, and filters file transfers by both sides' choices. Selection wraps a settings reader
 * that is given a key and its default. FileFilter pairs a local and a remote Selection with a tool
 * name, resolves each path to a key through fileKey and classifyPath, and returns an Access that
 * is allowed only when both sides allow it. Exclusions records which side refused which key and
 * merges the peer's report with the sides swapped.
 */
package app.iso.gk.sync

object SyncContentCategories {
    /**
     * Peers at or above this version use shared file types, and FileFilter.requirePeer passes it
     * as the minimum version to acceptsPeer.
     */
    const val wireVersion = 2

    data class Category(val key: String, val title: String)

    /**
     * mergePeer keeps only keys listed here and reads at most items.size entries from each peer
     * list.
     */
    val items = listOf(
        Category("albums", "Albums"),
        Category("music", "Music"),
        Category("files", "Files"),
        Category("profiles", "Profiles"),
        Category("notes", "Notes"),
        Category("todos", "To-do"),
        Category("recorder", "Voice"),
        Category("favorites", "Favorites"),
        Category("pinned", "Pinned"),
        Category("quickshare", "Quick Share")
    )

    /**
     * Extensions are lowercase and have no dot; images and videos both classify as "albums".
     */
    private val visualExtensions = setOf(
        "jpg", "jpeg", "jpe", "png", "apng", "gif", "webp", "bmp", "dib",
        "heic", "heif", "heics", "avif", "dng", "tif", "tiff", "raw", "arw",
        "cr2", "cr3", "nef", "orf", "rw2", "svg", "svgz", "ico", "jfif",
        "jxl", "psd", "raf", "sr2", "pef", "x3f", "mp4", "m4v", "mov", "qt",
        "3gp", "3gpp", "3g2", "webm", "mkv", "avi", "mpeg", "mpg", "mpe",
        "ts", "m2ts", "mts", "wmv", "flv", "asf", "vob", "mpv", "ogv"
    )

    private val audioExtensions = setOf(
        "mp3", "m4a", "aac", "flac", "wav", "ogg", "opus", "wma", "aiff",
        "aif", "amr", "mid", "midi", "alac", "oga", "aifc", "mka", "mp2",
        "m4b", "ac3", "eac3", "caf"
    )
    private val folderFileKeys = listOf("albums", "music", "files")
    /**
     * Folder transfers also depend on "favorites", but folderEnabled checks only the three file
     * keys.
     */
    private val folderTransferKeys = folderFileKeys + "favorites"

    fun usesSharedFileTypes(peerVersion: Int): Boolean = peerVersion >= wireVersion

    fun classifyPath(path: String): String {
        // The extension comes from the last path segment only, so dots in folder names are
        // ignored; for example "/a.b/Song.MP3" gives "mp3" and becomes "music", while
        // "/a.b/readme" gives "" and becomes "files".
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return when (extension) {
            in visualExtensions -> "albums"
            in audioExtensions -> "music"
            else -> "files"
        }
    }

    /**
     * With no stored value, every key except "profiles" counts as enabled.
     */
    fun defaultEnabled(key: String): Boolean = key != "profiles"

    /**
     * Unknown kinds pass through unchanged, so a kind that is already a key, such as "albums",
     * stays as it is.
     */
    fun toolKey(kind: String): String =
        when (kind) {
            "note" -> "notes"
            "todo" -> "todos"
            "voice" -> "recorder"
            else -> kind
        }

    /**
     * A non-blank tool takes precedence, and the lambda runs only when tool is blank.
     */
    fun fileKey(tool: String, classifyPath: () -> String): String =
        if (tool.isNotBlank()) toolKey(tool) else classifyPath()

    class Selection(private val read: (String, Boolean) -> Boolean) {
        fun enabled(key: String) = read(key, defaultEnabled(key))

        // With no tool, the folder counts as enabled if any one of albums, music or files is on.
        fun folderEnabled(tool: String) =
            if (tool.isNotBlank()) enabled(toolKey(tool)) else folderFileKeys.any(::enabled)

        // A peer below minimumVersion is accepted only if every transfer key is on; for example,
        // with a minimum of 2, a peer at 1 and a blank tool, albums, music, files and favorites
        // must all be enabled.
        fun acceptsPeer(
            tool: String,
            peerVersion: Int,
            minimumVersion: Int = 1
        ) =
            peerVersion >= minimumVersion ||
                transferKeys(tool, false).all(::enabled)

        // Each transfer key gives one digit, in order; for example, a blank tool with only music
        // off gives "1011", and quick gives a single digit for quickshare.
        fun transferSignature(tool: String, quick: Boolean = false) =
            transferKeys(tool, quick).joinToString("") { if (enabled(it)) "1" else "0" }
    }

    data class Access(val key: String, val localAllowed: Boolean, val remoteAllowed: Boolean) {
        val allowed get() = localAllowed && remoteAllowed
    }

    class Exclusions {
        /**
         * Linked sets keep the order in which keys are first added and drop duplicates.
         */
        val local = linkedSetOf<String>()
        val remote = linkedSetOf<String>()
        val blocked get() = local.isNotEmpty() || remote.isNotEmpty()

        /**
         * Returns whether both sides allow the key, and records the key under each side that
         * refused it.
         */
        fun includes(access: Access) = access.allowed.also {
            if (!access.localAllowed) local += access.key
            if (!access.remoteAllowed) remote += access.key
        }

        fun fields() = mapOf("local" to local.toList(), "remote" to remote.toList())

        /**
         * Takes a map shaped like fields(). The peer's "local" list means our remote, so the lists
         * are swapped. Fields that are not lists are skipped, and non-strings and unknown keys are
         * dropped.
         */
        fun mergePeer(fields: Map<String, Any?>) {
            fun add(name: String, target: MutableSet<String>) {
                val values = fields[name] as? List<*> ?: return
                values.take(items.size).filterIsInstance<String>().forEach {
                    if (items.any { category -> category.key == it }) target += it
                }
            }
            add("local", remote)
            add("remote", local)
        }
    }

    class FileFilter(
        private val local: Selection,
        private val remote: Selection,
        private val tool: String
    ) {
        /**
         * Throws IllegalStateException if the peer has this folder's category off, or if either
         * side rejects a peer below wireVersion.
         */
        fun requirePeer(peerVersion: Int) {
            check(remote.folderEnabled(tool)) { "This sync category is off on the paired device" }
            check(
                local.acceptsPeer(tool, peerVersion, wireVersion) &&
                    remote.acceptsPeer(tool, peerVersion, wireVersion)
            ) {
                "Update the paired app to use device sync categories"
            }
        }

        fun access(path: String) =
            SyncContentCategories.access(local, remote, fileKey(tool) { classifyPath(path) })

        fun includes(path: String) = access(path).allowed
    }

    fun access(local: Selection, remote: Selection, key: String) =
        Access(key, local.enabled(key), remote.enabled(key))

    /**
     * quick takes precedence over tool, and a blank tool falls back to the folder keys.
     */
    private fun transferKeys(tool: String, quick: Boolean) = when {
        quick -> listOf("quickshare")
        tool.isNotBlank() -> listOf(toolKey(tool))
        else -> folderTransferKeys
    }
}
