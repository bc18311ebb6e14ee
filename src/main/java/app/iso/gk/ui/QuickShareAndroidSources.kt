/*
 * Builds Quick Share payloads from two Android sources: installed apps that have a launcher
 * activity, and a folder the user picked through the documents framework. shareableAndroidApps
 * lists those apps, one entry per package, sorted by label. quickShareAndroidApp copies an app's
 * base and split APKs into a fresh cache staging folder and exposes each copy through
 * FileProvider. quickShareAndroidFolder walks the tree URI depth-first, collecting document URIs
 * alongside relative paths. Both return a QuickSend.Payload.
 */
package app.iso.gk.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import app.iso.gk.sync.QuickSend
import app.iso.gk.sync.SyncPlan
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal fun shareableAndroidApps(context: Context): List<ShareableAndroidApp> {
    val packageManager = context.packageManager
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // A package with several launcher activities yields several results, so distinctBy keeps only
    // the first one for each package.
    return packageManager.queryIntentActivities(launcher, 0)
        .map { it.activityInfo.applicationInfo }
        .distinctBy { it.packageName }
        .map { info ->
            ShareableAndroidApp(
                label = info.loadLabel(packageManager).toString(),
                packageName = info.packageName,
                info = info
            )
        }
        .sortedBy { it.label.lowercase(Locale.ROOT) }
}

internal suspend fun quickShareAndroidApp(context: Context, app: ShareableAndroidApp): QuickSend.Payload {
    // The base APK comes first and any split APKs follow, so a plain app gives one file and a
    // split app gives several.
    val sources = listOfNotNull(app.info.sourceDir) + (app.info.splitSourceDirs ?: emptyArray())
    require(sources.isNotEmpty()) { "This app’s APK is unavailable." }
    val root = File(context.cacheDir, "shared-documents/quick-apps")
    // Staging folders older than two days are leftovers from earlier shares.
    val cutoff = System.currentTimeMillis() - 48L * 60 * 60 * 1000
    // Old folders are removed before the new staging folder is made, so the current share is never
    // removed by its own cleanup.
    root.listFiles().orEmpty().filter { it.lastModified() < cutoff }.forEach { it.deleteRecursively() }
    val stage = File(root, UUID.randomUUID().toString())
    check(stage.mkdirs()) { "Could not prepare the app for sharing." }
    return try {
    val files = sources.map(::File)
    require(files.all { it.isFile && it.canRead() && it.length() > 0L }) {
        "This app’s APK is unavailable."
    }
    val size = files.sumOf { it.length() }
    // The total must be at most 4 GiB and must leave more than 64 MiB free; for example, 100 MiB
    // of APKs needs over 164 MiB of usable space.
    check(size <= 4L * 1024 * 1024 * 1024 && size < stage.usableSpace - 64L * 1024 * 1024) {
        "There is not enough temporary storage to share this app."
    }
    val baseName = QuickSend.safeName(app.packageName)
    // Sanitizing split names can make two names equal, which the next check rejects.
    val localNames = if (files.size == 1) listOf("$baseName.apk") else files.map { QuickSend.safeName(it.name) }
    require(localNames.distinct().size == localNames.size) { "The app contains conflicting APK names." }
    // Captured once so the copy loop can check for cancellation between 128 KiB chunks.
    val coroutine = coroutineContext
    val uris = files.zip(localNames).map { (source, fileName) ->
        val staged = File(stage, fileName)
        source.inputStream().use { input ->
            staged.outputStream().use { output ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    coroutine.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        }
        // A length mismatch after copying means the installed APK was replaced or changed
        // mid-copy.
        if (source.length() != staged.length()) {
            error("The app changed while its APK was being prepared.")
        }
        FileProvider.getUriForFile(context, "${context.packageName}.files", staged)
    }
    // Only multi-APK apps get a folder, so that split "base.apk" is sent as "<safe package
    // name>/base.apk"; a single APK sends an empty path list.
    val folderName = baseName.takeIf { files.size != 1 }
    QuickSend.Payload(
        uris,
        null,
        true,
        folderName?.let { folder -> localNames.map { "$folder/$it" } }.orEmpty()
    )
    } catch (error: Throwable) {
        // On any failure, including cancellation, partial copies are deleted. On success the
        // folder stays for the receiver until a later call's 48-hour cleanup removes it.
        stage.deleteRecursively()
        throw error
    }
}

internal suspend fun quickShareAndroidFolder(context: Context, tree: Uri): QuickSend.Payload {
    val resolver = context.contentResolver
    val rootId = DocumentsContract.getTreeDocumentId(tree)
    val root = DocumentsContract.buildDocumentUriUsingTree(tree, rootId)
    // A null cursor or a missing row gives an empty name, which falls back to "Shared folder".
    val rootName = resolver.query(root, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        .orEmpty()
    val folderName = QuickSend.safeName(rootName.ifBlank { "Shared folder" })
    val uris = mutableListOf<Uri>()
    val paths = mutableListOf<String>()
    val visited = linkedSetOf<String>()
    val coroutine = coroutineContext

    // Not a suspend function, so it uses the captured context for cancellation. The visited set
    // rejects a repeated document ID and caps the walk at 5,000 directories.
    fun walk(documentId: String, relativeDirectory: String, depth: Int) {
        coroutine.ensureActive()
        require(depth < 64 && visited.add(documentId) && visited.size <= 5_000) {
            "This folder tree is too large to share."
        }
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId)
        val columns = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        )
        resolver.query(children, columns, null, null, null).use { cursor ->
            checkNotNull(cursor) { "Could not read the selected folder." }
            val seen = mutableSetOf<String>()
            while (cursor.moveToNext()) {
                coroutine.ensureActive()
                val childId = cursor.getString(0)
                val name = QuickSend.safeName(cursor.getString(1).orEmpty())
                val relativePath = "$relativeDirectory/$name"
                // Names are compared in lowercase within one directory, so "A.txt" and "a.txt"
                // count as a conflict.
                require(SyncPlan.validPath(relativePath) && seen.add(name.lowercase(Locale.ROOT))) {
                    "This folder has conflicting file names."
                }
                if (cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                    walk(childId, relativePath, depth + 1)
                } else {
                    // Checked before adding, so the 500th file is accepted and the 501st fails.
                    check(uris.size < 500) { "Quick Share supports up to 500 files per transfer." }
                    uris += DocumentsContract.buildDocumentUriUsingTree(tree, childId)
                    paths += relativePath
                }
            }
        }
    }

    // Each path starts with the folder name, for example "Photos/trip/a.jpg".
    walk(rootId, folderName, 0)
    // Directories that contain no files at any depth contribute nothing, so a tree of only empty
    // folders fails here.
    require(uris.isNotEmpty()) { "The selected folder does not contain files to share." }
    return QuickSend.Payload(uris, null, true, paths)
}
