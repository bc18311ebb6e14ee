/*
 * Lists attached storage volumes and folder contents as display rows for a file browser, and
 * confines every path it touches to those volumes. `roots` supplies the volume list, `checked`
 * validates each path, `children` reads one folder, and `sortEntries` orders that folder's
 * entries. `rows` combines these into a depth-first, flattened tree of expanded folders with item
 * counts, pins and favorites. `rawMedia`, `media` and `stableId` turn a file into a media item,
 * and `selected` and `directories` validate batches before changes. Every `checkActive` callback
 * runs between steps, so a caller can abort a long walk by throwing from it.
 */
package app.iso.gk.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.concurrent.CancellationException

object FileBrowser {
    /**
     * One display row. `depth` is the nesting level set by `rows`, and `childCount` stays null
     * until a folder has been described. In `typeCounts`, key 0 counts folders and the other keys
     * count files by kind. `added` defaults to `modified` when no creation time is supplied.
     */
    data class Entry(
        val path: String,
        val name: String,
        val directory: Boolean,
        val depth: Int = 0,
        val storage: Boolean = false,
        val detail: String = "",
        val size: Long = 0L,
        val modified: Long = 0L,
        val added: Long = modified,
        val childCount: Int? = null,
        val pinned: Boolean = false,
        val favorite: Boolean = false,
        val typeCounts: Map<Int, Int> = emptyMap(),
        val otherTypeCounts: Map<String, Int> = emptyMap()
    )

    /**
     * The built-in internal storage entry always comes first, and `distinctBy` keeps the first
     * entry for each path. A primary volume reported again by the system is therefore dropped in
     * favor of it.
     */
    fun roots(c: Context): List<Entry> {
        val primary = Environment.getExternalStorageDirectory()
        return (listOf(Entry(
            primary.canonicalPath,
            "Internal storage",
            true,
            storage = true,
            detail = "On this device"
        )) + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later, a volume is skipped if it has no mounted directory or its
            // directory does not exist.
            c.getSystemService(StorageManager::class.java).storageVolumes.mapNotNull { volume ->
                val directory = volume.directory?.takeIf { it.exists() } ?: return@mapNotNull null
                Entry(
                    directory.canonicalPath,
                    if (volume.isPrimary) "Internal storage" else volume.getDescription(c),
                    true,
                    storage = true,
                    detail = if (volume.isPrimary) "On this device" else "Removable storage"
                )
            }
        } else {
            // Each app-specific directory is cut at "/Android/" to get its volume root, so
            // "/storage/emulated/0/Android/data/x/files" becomes "/storage/emulated/0". Null
            // entries for unavailable volumes are dropped.
            c.getExternalFilesDirs(null).mapNotNull { owned ->
                val root = File(owned?.path?.substringBefore("/Android/") ?: return@mapNotNull null)
                Entry(
                    root.canonicalPath,
                    if (root == primary) "Internal storage" else c.getSystemService(StorageManager::class.java).getStorageVolume(root)?.getDescription(c) ?: root.name,
                    true,
                    storage = true
                )
            }
        }).distinctBy { it.path }
    }

    /**
     * This is a textual prefix test that requires a separator. "/storage/emulated/0/DCIM" is
     * within "/storage/emulated/0", but "/storage/emulated/01" is not. A trailing slash on the
     * root is tolerated.
     */
    fun within(path: String, root: String) = path == root || path.startsWith(root.trimEnd('/') + "/")

    /**
     * Checks run in a fixed order: the read-only check first for mutations, then path shape, then
     * location. Comparing the canonical path with the absolute path rejects any path whose
     * resolution changes it, such as one with symbolic links or "." and ".." segments. The
     * returned file is absolute.
     */
    fun checked(path: String, roots: List<String>, mutation: Boolean = false): File {
        if (mutation) BackupReadOnly.requireWritable()
        val f = File(path).absoluteFile
        require(f.canonicalPath == f.path) { "Symbolic links are not supported" }
        require(roots.any { within(f.path, it) }) { "Choose a folder on an attached storage device" }
        require(roots.none { within(f.path, File(it, "Android").path) }) { "Android's private app folders are unavailable" }
        require(!RecycleBinUtil.isRecycleBinMedia(MediaItemObj(folderName = f.name, folderPath = f.path))) { "Use Recycle Bin for recycled files" }
        require(!mutation || f.path !in roots) { "Storage roots cannot be changed" }
        return f
    }

    fun children(
        path: String,
        roots: List<String>,
        hidden: Boolean,
        sort: String,
        checkActive: () -> Unit = {}
    ): List<Entry> {
        checkActive()
        val f = checked(path, roots)
        require(f.isDirectory) { "This folder is no longer available" }
        // `listFiles` returns null when the folder cannot be read, which is turned into a
        // user-facing error.
        val raw = f.listFiles()
            ?: error("Folder access is unavailable. Grant file access or reconnect storage.")
        val entries = raw.mapNotNull { child ->
            checkActive()
            if (!hidden && child.name.startsWith('.')) return@mapNotNull null
            // Symbolic links are left out of listings, matching `checked`, which refuses them.
            if (java.nio.file.Files.isSymbolicLink(child.toPath())) return@mapNotNull null
            if (RecycleBinUtil.isRecycleBinMedia(MediaItemObj(folderName = child.name, folderPath = child.path))) return@mapNotNull null
            // Hides the "Android" folder directly below every root.
            if (roots.any { child.path == File(it, "Android").path }) return@mapNotNull null
            // An entry whose attributes cannot be read is dropped instead of failing the whole
            // listing.
            val attrs = runCatching {
                java.nio.file.Files.readAttributes(
                    child.toPath(),
                    java.nio.file.attribute.BasicFileAttributes::class.java
                )
            }.getOrNull() ?: return@mapNotNull null
            Entry(
                path = child.path,
                name = child.name,
                directory = attrs.isDirectory,
                size = if (attrs.isDirectory) 0L else attrs.size(),
                modified = attrs.lastModifiedTime().toMillis(),
                added = attrs.creationTime().toMillis()
            )
        }
        // "none" keeps the listing order.
        return if (sort == "none") entries else sortEntries(entries, sort)
    }

    /**
     * `sort` may be a `LibrarySortMode` name or one of the keys "modified" and "size"; any other
     * value sorts by name. Folders are always placed before files. Dates are converted to seconds
     * for `MediaSortUtil`. Sorted items are matched back to entries through their URI path, so
     * entries with the same path collapse into one.
     */
    fun sortEntries(entries: List<Entry>, sort: String): List<Entry> {
        val mode = LibrarySortMode.entries.firstOrNull { it.name == sort }
            ?: when (sort) {
                "modified" -> LibrarySortMode.LAST_MODIFIED_DESCENDING
                "size" -> LibrarySortMode.SIZE_DESCENDING
                else -> LibrarySortMode.NAME_ASCENDING
            }
        val byPath = entries.associateBy { it.path }
        fun sorted(items: List<Entry>) = MediaSortUtil.sortMediaItems(items.map {
            MediaItemObj(
                uri = Uri.fromFile(File(it.path)),
                size = it.size,
                dateAdded = it.added / 1_000,
                dateModified = it.modified / 1_000,
                name = it.name
            )
        }, mode).mapNotNull { byPath[it.uri?.path] }
        return sorted(entries.filter { it.directory }) + sorted(entries.filter { !it.directory })
    }

    fun rows(
        c: Context,
        current: String?,
        expanded: Set<String>,
        hidden: Boolean,
        sort: String,
        grid: Boolean,
        pinnedPaths: List<String> = emptyList(),
        favoritePaths: Set<String> = emptySet(),
        checkActive: () -> Unit = {}
    ): List<Entry> {
        val initialRoots = roots(c)
        val paths = initialRoots.map { it.path }
        val rows = mutableListOf<Entry>()
        // Only ids starting with "-" are kept. These are the negative ids that `stableId` produces
        // for paths. Hidden ids are included only when neither the `hidden` flag nor the
        // hidden-media setting shows them.
        val omitted = (
            SettingsSharedPrefs.getExcludedMediaIds(c) +
                if (hidden || SettingsSharedPrefs.shouldShowHiddenMedia(c)) emptySet()
                else SettingsSharedPrefs.getHiddenMediaIds(c)
            )
            .filter { it.startsWith("-") }
            .toHashSet()
        // Pin paths grouped by their parent folder.
        val pinnedSet = pinnedPaths.toHashSet()
        // Pins are grouped by parent folder so that `append` can pass just the pins of the folder
        // it is rendering.
        val pinsByParent: Map<String?, List<String>> = pinnedPaths.groupBy { File(it).parent }
        // This is built only when some path id is omitted, and null means listings are not
        // filtered. The parent function stops below "/".
        val hiddenFolders = if (omitted.isEmpty()) null else
            FolderAncestry<String>({ File(it).parent?.takeIf { parent -> parent != "/" } }) { path ->
                omitted.contains(stableId(path).toString())
            }
        // Listings are fetched unsorted here, because `append` sorts them after they have been
        // described.
        fun visibleChildren(path: String) = children(path, paths, hidden, "none", checkActive).filter {
            hiddenFolders?.containsMatch(it.path) != true
        }
        fun describe(node: Entry, direct: List<Entry>): Entry {
            // Folders are counted under 0, and files under their positive kind or else 9. Files of
            // kind 0 are also counted by upper-case extension: "notes.txt" counts as "TXT" and
            // "README" as "Other".
            val folders = direct.groupingBy { if (it.directory) 0 else FilesHeaderEntries.kind(it).takeIf { kind -> kind > 0 } ?: 9 }.eachCount()
            val other = direct.filter { !it.directory && FilesHeaderEntries.kind(it) == 0 }
                .groupingBy { it.name.substringAfterLast('.', "").uppercase().ifBlank { "Other" } }
                .eachCount()
            // `size` sums only the direct children, and subfolders add 0. Dates take the newest of
            // the folder itself and its children.
            return node.copy(
                detail = "${direct.size} items",
                size = direct.sumOf { it.size },
                modified = maxOf(node.modified, direct.maxOfOrNull { it.modified } ?: 0L),
                added = maxOf(node.added, direct.maxOfOrNull { it.added } ?: 0L),
                childCount = direct.size,
                typeCounts = folders,
                otherTypeCounts = other
            )
        }
        // Lists the folder once to describe it. Any failure becomes a marker detail, except
        // cancellation, which is rethrown so an abort still propagates.
        fun describe(folder: Entry) = try {
            describe(folder, visibleChildren(folder.path))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            folder.copy(detail = "Folder access unavailable")
        }
        // Renders one folder level and recurses depth-first into expanded subfolders. Each child
        // row is followed by its own subtree.
        fun append(
            path: String,
            depth: Int,
            entries: List<Entry> = visibleChildren(path)
        ) {
            // Holds the listings of expanded folders so that the recursion below reuses them
            // instead of listing each folder again.
            val cache = HashMap<String, List<Entry>>()
            val rendered = entries.map { item ->
                checkActive()
                when {
                    !item.directory -> item.copy(detail = Formatter.formatFileSize(c, item.size))
                    // Only list mode expands folders. In grid mode, and for collapsed folders,
                    // each folder is still listed once so that its counts can be shown.
                    !grid && item.path in expanded -> try {
                        val direct = visibleChildren(item.path)
                        cache[item.path] = direct
                        describe(item, direct)
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        item.copy(detail = "Folder access unavailable")
                    }
                    else -> describe(item)
                }
            }
            val sorted = sortEntries(rendered, sort)
            // Within each folder, the pins and favorites are ordered on top of the normal sort.
            val ordered = PrioritySorting.sort(
                sorted,
                pinsByParent[path].orEmpty(),
                favoritePaths,
                PrioritySorting.pins(c, "files"),
                PrioritySorting.favorites(c, "files")
            ) { it.path }
            for (item in ordered) {
                checkActive()
                rows += item.copy(
                    depth = depth,
                    pinned = item.path in pinnedSet,
                    favorite = item.path in favoritePaths
                )
                // Recursion happens only for folders that were expanded and listed successfully,
                // and each cached listing is used once.
                cache.remove(item.path)?.let { append(item.path, depth + 1, it) }
            }
        }
        // With a current folder, only its contents are shown, starting at depth 0 and without any
        // storage rows.
        if (current != null) append(current, 0)
        else initialRoots.forEach { root ->
            checkActive()
            // The primary root contributes its contents at depth 0 with no header row. If it
            // cannot be read, it is skipped, unless it is the only root, in which case the error
            // reaches the caller.
            if (root.path == paths.first()) {
                val direct = try {
                    visibleChildren(root.path)
                } catch (e: Exception) {
                    if (e is CancellationException || initialRoots.size == 1) throw e
                    return@forEach
                }
                append(root.path, 0, direct)
            } else {
                // Every other root becomes a header row, and in list mode an expanded root also
                // shows its contents at depth 1.
                val expandedNode = !grid && root.path in expanded
                if (expandedNode) {
                    val direct = runCatching { visibleChildren(root.path) }.getOrElse {
                        if (it is CancellationException) throw it
                        rows += root.copy(detail = "Folder access unavailable")
                        return@forEach
                    }
                    // `size` is reset to the root entry's own value, which is 0 from `roots`,
                    // instead of the sum of its direct children.
                    rows += describe(root, direct).copy(size = root.size)
                    append(root.path, 1, direct)
                } else {
                    rows += describe(root).copy(size = root.size)
                }
            }
        }
        return rows
    }

    /**
     * Builds the item from the file system alone. An unknown extension gets the generic binary
     * MIME type, the id comes from `stableId`, and the modification time is stored in seconds.
     */
    fun rawMedia(file: File): MediaItemObj {
        val uri = Uri.fromFile(file)
        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase())
            ?: "application/octet-stream"
        return MediaItemObj(
            id = stableId(file.path),
            uri = uri,
            nameRaw = file.name,
            folderName = file.parentFile?.name,
            folderPath = file.parent,
            size = file.length(),
            mediaType = MediaTypeSupport.resolveMediaType(0, mime, file.name),
            mimeType = mime,
            dateModified = file.lastModified() / 1000,
            name = file.nameWithoutExtension,
        )
    }

    fun media(c: Context, file: File): MediaItemObj =
        rawMedia(file).let { media ->
            runCatching {
                // Looks for the MediaStore row whose stored path equals the file path, and on
                // Android Q and later excludes pending rows. If there is no row or the query
                // fails, the file-system version is returned.
                c.contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    arrayOf(
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.MediaColumns.DURATION
                    ),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        "${MediaStore.Files.FileColumns.DATA}=? AND ${MediaStore.Files.FileColumns.IS_PENDING}=0"
                    else "${MediaStore.Files.FileColumns.DATA}=?",
                    arrayOf(file.path),
                    null
                )?.use { cursor ->
                    if (!cursor.moveToFirst()) return@use null
                    // Column indices follow the projection order: id, media type, MIME type,
                    // duration.
                    val id = cursor.getLong(0)
                    val type = cursor.getInt(1)
                    // Visual media types get their type-specific content URI, and all others use
                    // the generic files URI.
                    val base = if (MediaTypeSupport.isVisualType(type))
                        CursorUtils.getMediaContentUri(type)
                    else CursorUtils.CONTENT_URI
                    media.copy(
                        id = id,
                        uri = ContentUris.withAppendedId(base, id),
                        mediaType = MediaTypeSupport.resolveMediaType(type, cursor.getString(2), file.name),
                        mimeType = cursor.getString(2) ?: media.mimeType ?: "application/octet-stream",
                        duration = cursor.getLong(3)
                    )
                }
            }.getOrNull() ?: media
        }

    /**
     * Takes the first eight bytes of the path's SHA-256 digest as a big-endian long and sets the
     * sign bit. The same path therefore always gives the same negative id, which the "-" filter in
     * `rows` relies on.
     */
    fun stableId(path: String): Long =
        ByteBuffer.wrap(
            MessageDigest.getInstance("SHA-256")
                .digest(path.toByteArray(Charsets.UTF_8))
        ).long or Long.MIN_VALUE

    /**
     * Removes duplicates, validates every path for mutation, and requires that all of them still
     * exist. It then drops any file inside another selected directory, so ["/s/A", "/s/A/b.jpg"]
     * becomes ["/s/A"].
     */
    fun selected(paths: List<String>, roots: List<String>): List<File> {
        val files = paths.distinct().map { checked(it, roots, true) }
        require(files.all { it.exists() }) { "Some selected files are no longer available" }
        return files.filter { file ->
            files.none { parent -> parent != file && parent.isDirectory && within(file.path, parent.path) }
        }
    }
    /**
     * Walks the tree breadth-first and returns the root, then its descendants level by level, so
     * each parent precedes its children. An unreadable folder or any symbolic-link child fails the
     * whole walk before any list is returned.
     */
    fun directories(
        root: File,
        roots: List<String>,
        checkActive: () -> Unit = {}
    ): List<File> =
        mutableListOf<File>().also { out ->
            val pending = ArrayDeque<File>()
            pending.add(root)
            while (pending.isNotEmpty()) {
                checkActive()
                val dir = checked(pending.removeFirst().path, roots, true)
                out.add(dir)
                val children = dir.listFiles()
                    ?: error("Cannot read ${dir.name}; files were kept")
                require(children.none { java.nio.file.Files.isSymbolicLink(it.toPath()) }) {
                    "${dir.name} contains a symbolic link; use the system file manager"
                }
                children.filter { it.isDirectory }.forEach {
                    // Each subdirectory is validated before it is queued, and again when it is
                    // dequeued.
                    checked(it.path, roots, true)
                    pending.add(it)
                }
            }
        }
}
