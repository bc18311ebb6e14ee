/*
 * Turns Android share intents into a validated payload, copies that payload into a private cache
 * folder, and on the receiving side moves session folders into the shared storage folder. Sending
 * runs payload(), then stage(), which checks every URI and copies bytes under a size limit.
 * cleanupStale() deletes staging folders older than 48 hours. Receiving runs session(), which
 * parses a prefixed share string into a canonical UUID, then destination(), which maps that UUID
 * to a hidden folder, then publishReceived(), which moves its entries out under non-colliding
 * names. history(), oneTimeHistory(), received() and sent() record and announce finished
 * transfers, and safeName() is the single naming rule for every written name.
 */
package app.iso.gk.sync

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.OpenableColumns
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.QuickSendActivity
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.utils.PluginOperationNotifications
import app.iso.gk.utils.TransferDialogPrefs
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object QuickSend {
    /**
     * A share string that starts with this prefix carries a Quick Send session UUID, which
     * session() extracts.
     */
    const val PREFIX = "quick-send:"
    /**
     * 4L shl 30 is 4 GiB, the upper bound on bytes copied by a single stage() call.
     */
    private const val MAX_STAGED_BYTES = 4L shl 30
    /**
     * 64L shl 20 is 64 MiB, the smallest free-space reserve stage() keeps on the volume.
     */
    private const val MIN_FREE_BYTES = 64L shl 20
    /**
     * 48 h × 3,600,000 ms = 172,800,000 ms.
     */
    private const val STALE_AFTER_MS = 48 * 60 * 60 * 1000L

    /**
     * Carries the parsed share; relativePaths, when not empty, is index-aligned with uris.
     */
    data class Payload(
        val uris: List<Uri>,
        val text: String?,
        /** When true, file URIs and this app's own content authorities are
         * accepted while staging. */
        val trustedPicker: Boolean = false,
        /** Relative album paths, one per entry of [uris]. Empty means no
         * album structure. */
        val relativePaths: List<String> = emptyList(),
    )

    /** Reads an incoming Android share (SEND / SEND_MULTIPLE) and validates
     * its URIs, text and optional album paths. */
    fun payload(intent: Intent): Payload {
        /**
         * Any other action fails with IllegalArgumentException carrying the given message, as does
         * every require below.
         */
        require(intent.action in setOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) {
            "Choose Share in another app"
        }
        /**
         * SEND_MULTIPLE reads a URI list and SEND reads a single URI; a missing extra gives an
         * empty list instead of null.
         */
        val streams: List<Uri> = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
        } else {
            listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        /**
         * URIs found only in clip data are also collected, and clip items without a URI are
         * dropped.
         */
        val clips = intent.clipData?.let { clip ->
            (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        } ?: emptyList()
        /**
         * Removing duplicates before the 500 limit means a URI that appears in both the extra and
         * the clip data counts once.
         */
        val uris = (streams + clips).distinct()
        require(uris.size <= 500) { "Share up to 500 files at a time" }
        /**
         * Only content URIs pass, because trustedPicker keeps its false default in the Payload
         * built here.
         */
        require(uris.all { it.scheme == "content" }) { "Share readable files using Android's Share menu" }
        /**
         * Blank text is treated as absent, so whitespace alone does not make the share non-empty.
         */
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf { it.isNotBlank() }
        require(uris.isNotEmpty() || text != null) { "This share contains no readable files or text" }
        require(text == null || text.length <= 1_000_000) { "Shared text is too long" }
        /**
         * When album paths are given, they must match the de-duplicated URI count one-to-one and
         * each must pass SyncPlan.validPath.
         */
        val paths: List<String> = intent.getStringArrayListExtra("quick.albumPaths") ?: emptyList()
        require(paths.isEmpty() || (paths.size == uris.size && paths.all { SyncPlan.validPath(it) })) {
            "Invalid album paths"
        }
        return Payload(uris, text, relativePaths = paths)
    }

    /** One receiver-safe relative path per entry of [items], prefixed with a
     * unique label for its top-level root folder when it lies inside one. */
    fun albumPaths(items: List<MediaItemObj>, roots: Collection<String>): List<String> {
        // Keeps only roots not nested inside another root; for example, roots /a, /a/b and /c give
        // top /a and /c, while /ab is not treated as inside /a.
        val top = roots
            .filter { root -> roots.none { it != root && root.startsWith("$it/") } }
        // Duplicate folder names get numbered labels in iteration order, so /x/Photos and
        // /y/Photos become "Photos" and "Photos (2)".
        val labels = linkedSetOf<String>()
        val labelFor = top.associateWith { root ->
            val base = safeName(File(root).name)
            var label = base
            var number = 2
            while (!labels.add(label)) { label = "$base ($number)"; number++ }
            label
        }
        // An item outside every top root gets just its sanitized file name and no folder.
        return items.map { media ->
            val folder = media.folderPath ?: ""
            val root = top.firstOrNull { folder == it || folder.startsWith("$it/") }
            val name = safeName(media.nameRaw ?: media.name)
            if (root == null) name else {
                // With root /x/Photos, folder /x/Photos/2020/Trip and name a.jpg, the result is
                // "Photos/2020/Trip/a.jpg"; an item directly in the root gives "Photos/a.jpg".
                val suffix = folder.removePrefix(root).trimStart('/').takeIf { it.isNotEmpty() }?.let { "$it/" }.orEmpty()
                "${labelFor.getValue(root)}/$suffix$name"
            }
        }
    }

    // Sessions are addressed only by a canonical UUID string.
    internal fun session(share: String): String? {
        // Returns null for shares without the prefix. A prefixed value must round-trip through
        // UUID.fromString unchanged, so a form that parses but prints differently is rejected.
        if (!share.startsWith(PREFIX)) return null
        val id = share.removePrefix(PREFIX)
        require(UUID.fromString(id).toString() == id) { "Invalid Quick Send session" }
        return id
    }

    /**
     * Resolves the hidden .obvoto-quick/<id> folder under the share folder and creates it when it
     * is missing; a malformed id throws before any path is built.
     */
    internal fun destination(c: Context, id: String): File {
        // Always derive the path from a canonical UUID string, never from
        // caller-provided path bytes.
        require(UUID.fromString(id).toString() == id)
        val f = File(
            ObvoToStorage.shareFolder(),
            ".obvoto-quick/$id"
        )
        // Canonical and absolute paths differ when a symlink or a ".." lies on the path, so such a
        // destination is refused.
        require(f.canonicalPath == f.absolutePath) { "Unsafe destination" }
        if (!f.isDirectory && !f.mkdirs()) error(
            "Allow file access on the receiving device to receive shared files"
        )
        return f
    }

    /**
     * Moves each top-level entry of a session folder into the share folder and reports every
     * resulting file. Entries named with the .obvoto-sync prefix stay behind, and the share folder
     * itself is returned.
     */
    internal fun publishReceived(
        c: Context,
        session: File,
        onRenamed: (String, File) -> Unit = { _, _ -> },
        onPublished: (List<File>) -> Unit = {},
    ): File {
        val destination = ObvoToStorage.shareFolder()
        val published = mutableListOf<String>()
        (session.listFiles()?.filterNot { it.name.startsWith(".obvoto-sync") }.orEmpty())
            .forEach { source ->
            require(source.canonicalPath == source.absolutePath) { "Unsafe received path" }
            // When the name is taken, a file gets the number before its extension and a directory
            // after its whole name; for example, a.jpg becomes "a (2).jpg" and Trip becomes "Trip
            // (2)".
            val safeName = safeName(source.name)
            var target = File(destination, safeName)
            var n = 2
            while (target.exists()) {
                val stem = if (source.isDirectory) safeName else safeName.substringBeforeLast('.', safeName)
                val ext = if (source.isDirectory) "" else safeName.substringAfterLast('.', "")
                target = File(destination, "$stem ($n)${if (ext.isEmpty()) "" else ".$ext"}")
                n++
            }
            // The file list is built before the rename because the source paths stop existing
            // afterwards. Each pair holds the session-relative path and the path inside the moved
            // entry, and "" means the target itself.
            val sourceRelative = if (source.isDirectory) source.walkTopDown().filter(File::isFile).map {
                it.relativeTo(session).invariantSeparatorsPath to it.relativeTo(source).invariantSeparatorsPath
            }.toList() else listOf(source.name to "")
            // Publishing uses rename only, and a failed rename throws, so onPublished and the
            // media scan do not run.
            if (!source.renameTo(target)) error("Could not publish received album or file")
            sourceRelative.forEach { (recordedRelative, inner) ->
                val output = if (inner.isEmpty()) target else File(target, inner)
                published += output.path
                // Report each session-relative path with its published output.
                onRenamed(recordedRelative, output)
            }
        }
        // onPublished receives every published file before the media scanner is asked to index
        // them; the scan is skipped when nothing was published.
        onPublished(published.map(::File))
        if (published.isNotEmpty()) MediaScannerConnection.scanFile(c, published.toTypedArray(), null, null)
        return destination
    }

    internal fun history(
        c: Context,
        peerId: String,
        incoming: Boolean,
        device: String,
        count: Int,
        path: String? = null,
        status: String = "Completed",
        detail: String = "Files verified",
        files: List<String> = emptyList(),
    ) {
        // Tags the first entry of the peer's history array with the Quick Send fields, and a null
        // path is stored as an empty string.
        DeviceSync.store.updatePeer(peerId) {
            SyncFolders.history(it, status, "Quick Send", device, count, detail)
            it.getJSONArray("history").getJSONObject(0)
                .put("quickShare", true)
                .put("incoming", incoming)
                .put("receivedPath", path ?: "")
                .put("receivedFiles", JSONArray(files))
        }
    }

    internal fun oneTimeHistory(
        c: Context,
        incoming: Boolean,
        device: String,
        name: String,
        size: Long,
        path: String = "",
        files: List<String> = emptyList(),
    ) {
        // Keeps a newest-first list in quickTapHistory, with the new entry followed by up to 199
        // older ones.
        DeviceSync.store.update {
            val old = it.optJSONArray("quickTapHistory") ?: JSONArray()
            val newer = JSONArray().put(JSONObject()
                .put("quickShare", true)
                .put("method", "Tap to Share")
                .put("incoming", incoming)
                .put("device", device)
                .put("folder", "Tap to Share")
                .put("status", "Completed")
                .put("time", System.currentTimeMillis())
                .put("count", 1)
                .put("receivedPath", path)
                .put("receivedFiles", JSONArray(files))
                .put("detail", "$name$size bytes verified"))
            // An old list of 250 entries copies entries 0 to 198, so the stored list holds 200.
            for (i in 0 until old.length().coerceAtMost(199)) newer.put(old.getJSONObject(i))
            it.put("quickTapHistory", newer)
        }
    }

    /**
     * NEW_TASK is required when starting an activity from the application context, and SINGLE_TOP
     * with REORDER_TO_FRONT brings an existing QuickSendActivity forward.
     */
    private fun historyIntent(c: Context): Intent = Intent(c, QuickSendActivity::class.java)
        .putExtra("quick.page", "History")
        .addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        )

    fun receivedIntent(c: Context, path: String): Intent =
        historyIntent(c).putExtra("quick.openFile", path)

    /**
     * Returns the canonical file only if it is a regular file strictly below the share folder, and
     * any exception during canonicalization yields null. The added separator keeps a sibling such
     * as share-other from matching share.
     */
    fun receivedFile(path: String): File? =
        runCatching {
            val root = ObvoToStorage.shareFolder().canonicalFile
            File(path).canonicalFile.takeIf { it.isFile && it.path.startsWith(root.path + java.io.File.separator) }
        }.getOrNull()

    internal fun received(c: Context, folder: File, device: String, count: Int, file: String = "") {
        val appContext = c.applicationContext
        // The named file must resolve to a regular file strictly inside the received folder, which
        // rejects names that climb out with "..".
        val firstFile = file.takeIf(String::isNotBlank)?.let { File(folder, it).canonicalFile }
            ?.takeIf { it.isFile && it.path.startsWith(folder.canonicalPath + java.io.File.separator) }
        // Open the received file itself; History is the fallback when it
        // cannot be verified inside the received folder.
        val openIntent = firstFile?.let { receivedIntent(appContext, it.path) }
            ?: historyIntent(appContext)
        // Without a verified file, the folder name stands in for the first name in the message.
        val firstName = firstFile?.name ?: folder.name
        val text =
            "$count files received from $device\n$firstName\n${QuickShareTransfers.displayPath(folder.path)}"
        // The plugin notification appears only when its preference is on, while the
        // transfer-complete callback is always registered.
        if (TransferDialogPrefs.pluginEnabled(appContext, "quickshare")) {
            PluginOperationNotifications.complete(
                appContext,
                "plugin:quick-share",
                "Quick Share received",
                text,
                openIntent
            )
        }
        DuplicateScanCompletion.transferComplete(
            "Quick Share received",
            text,
            listOf(folder.path),
            "View",
            { appContext.startActivity(openIntent) },
            device
        )
    }

    /**
     * Like received(), but every tap opens History because there is no single received file to
     * show.
     */
    internal fun sent(c: Context, peerId: String, device: String, count: Int) {
        val appContext = c.applicationContext
        val text = "$count files sent to $device"
        if (TransferDialogPrefs.pluginEnabled(appContext, "quickshare")) {
            PluginOperationNotifications.complete(
                appContext,
                "plugin:quick-share",
                "Quick Share sent",
                text,
                historyIntent(appContext)
            )
        }
        DuplicateScanCompletion.transferComplete(
            "Quick Share complete",
            text,
            listOf("obvoTo Share"),
            "View"
        ) {
            appContext.startActivity(historyIntent(appContext))
        }
    }

    /**
     * Keeps the last path segment, replaces control characters and reserved characters with "_",
     * cuts the result to 160 characters, and falls back to "Shared file" for blank, ".", ".." or
     * the reserved sync prefix. For example, dir/a:b?.jpg becomes a_b_.jpg.
     */
    internal fun safeName(value: String): String =
        value.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[\\u0000-\\u001f/\\\\:*?\"<>|]"), "_").take(160)
            .takeIf { it.isNotBlank() && it != "." && it != ".." && !it.startsWith(".obvoto-sync") }
            ?: "Shared file"

    /**
     * Applies the same numbering rule as publishReceived uses for files, for example Shared
     * text.txt becoming "Shared text (2).txt".
     */
    private fun uniqueFile(root: File, safeName: String): File {
        var candidate = File(root, safeName)
        var copy = 2
        while (candidate.exists()) {
            val stem = safeName.substringBeforeLast('.', safeName)
            val extension = safeName.substringAfterLast('.', "")
            candidate = File(root, "$stem ($copy)${if (extension.isEmpty()) "" else ".$extension"}")
            copy++
        }
        return candidate
    }

    internal fun cleanupStale(c: Context, now: Long = System.currentTimeMillis()) {
        val root = File(c.cacheDir, "quick-send")
        // Acts only when the folder's parent is the cache directory itself, compared canonically,
        // and deletes subfolders unmodified for more than 48 hours.
        if (root.parentFile?.canonicalFile != c.cacheDir.canonicalFile || !root.isDirectory) return
        root.listFiles()?.filter { it.isDirectory && now - it.lastModified() > STALE_AFTER_MS }
            .orEmpty().forEach { it.deleteRecursively() }
    }

    /** Copies the shared items into a fresh app-private cache folder; the
     * folder is deleted again if staging fails. */
    internal fun stage(c: Context, payload: Payload, guard: () -> Unit): File {
        // A random UUID gives each staging call its own folder, so concurrent shares do not
        // collide.
        val root = File(c.cacheDir, "quick-send/${UUID.randomUUID()}").canonicalFile
        check(root.mkdirs())
        var success = false
        try {
            // Keep a fixed reserve plus five percent of the volume free.
            val reserve = maxOf(MIN_FREE_BYTES, root.totalSpace / 20)
            // With 10 GiB usable and a 3.2 GiB reserve, 6.8 GiB remains and the cap lowers it to 4
            // GiB; negative room becomes 0 and fails the check below.
            val maxAttempt = MAX_STAGED_BYTES.coerceAtMost((root.usableSpace - reserve).coerceAtLeast(0))
            check(maxAttempt > 0) { "Not enough temporary storage to prepare this share" }
            var staged = 0L
            // guard() runs before each item and before each buffer read, so a guard that throws
            // aborts staging and the finally block removes the folder.
            payload.uris.forEachIndexed { index, uri ->
                guard()
                // Outside the in-app picker only content URIs are accepted,
                // and of this app's own authorities only the storage roots of
                // its ".files" provider.
                require(uri.scheme == "content" || (payload.trustedPicker && uri.scheme == "file"))
                val authority = uri.authority
                require(
                    payload.trustedPicker ||
                        authority == null || !authority.startsWith(c.packageName) ||
                        (authority == "${c.packageName}.files" &&
                            uri.pathSegments.firstOrNull() in setOf(
                                "primary", "removable", "reported_removable"
                            ))
                ) { "Share this item through its original app" }
                // The name comes from the provider's display name, then the last URI path segment,
                // then "Shared file", and a failing query counts as no name.
                val fallback = runCatching {
                    c.contentResolver.query(
                        uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }
                }.getOrNull() ?: uri.path?.substringAfterLast('/') ?: "Shared file"
                // With no album paths, getOrNull gives null and the item goes straight into root.
                val relativePath = payload.relativePaths.getOrNull(index)
                // Album paths must pass SyncPlan's checks before use.
                require(relativePath == null || SyncPlan.validPath(relativePath)) { "Invalid album path" }
                // Trip/2020/a.jpg gives root/Trip/2020, while a.jpg with no slash gives root
                // itself.
                val directory = relativePath?.substringBeforeLast('/', "")
                    ?.takeIf(String::isNotEmpty)?.let { File(root, it) } ?: root
                // The folder must lie inside root without any symlink, which checks containment
                // again after SyncPlan's own check.
                require(directory.canonicalPath == directory.absolutePath &&
                    (directory == root || directory.path.startsWith(root.path + File.separator))) {
                    "Invalid album path"
                }
                check(directory.isDirectory || directory.mkdirs()) { "Could not prepare album" }
                val declaredName = relativePath?.substringAfterLast('/') ?: fallback
                val target = uniqueFile(directory, safeName(declaredName))
                // openInputStream can return null, which is turned into an IllegalStateException.
                c.contentResolver.openInputStream(uri).use { data ->
                    if (data == null) throw IllegalStateException("Cannot open shared file")
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(512 * 1024)
                        while (true) {
                            guard()
                            val read = data.read(buffer).takeIf { it >= 0 } ?: break
                            // staged counts bytes across all items, and the check runs before each
                            // write, so the folder never exceeds maxAttempt.
                            check(staged + read <= maxAttempt) {
                                "This share is too large for temporary storage"
                            }
                            output.write(buffer, 0, read); staged += read
                        }
                    }
                }
            }
            payload.text?.let {
                // Kotlin's toByteArray encodes as UTF-8, and the text is held to the same limit as
                // the files already staged.
                val bytes = it.toByteArray()
                check(staged + bytes.size <= maxAttempt) {
                    "This share is too large for temporary storage"
                }
                uniqueFile(root, "Shared text.txt").writeBytes(bytes)
            }
            success = true
            return root
        } finally {
            // On any exception, including one thrown by guard(), the partial staging folder is
            // deleted before the error propagates.
            if (!success) root.deleteRecursively()
        }
    }
}
