/*
 * Builds share Intents for media. quickShareIntent copies an existing share Intent and points it
 * at QuickSendActivity, while systemIntent and intent build SEND or SEND_MULTIPLE Intents from a
 * QuickSend.Payload or from media items. Both attach the URIs as EXTRA_STREAM and as ClipData with
 * a read grant, and pick the MIME type through commonMime.
 */
package app.iso.gk.utils

import android.content.ClipData
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.QuickSend
import app.iso.gk.ui.QuickSendActivity
import java.io.File

object MediaSharing {
    fun quickShareIntent(context: Context, share: Intent) =
        Intent(share).setComponent(ComponentName(context, QuickSendActivity::class.java))

    fun systemIntent(context: Context, payload: QuickSend.Payload): Intent {
        val uris = payload.uris
        val intent = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).apply {
            // An empty payload is typed text/plain. A getType call that throws becomes null, which
            // commonMime counts as application/octet-stream.
            type = if (uris.isEmpty()) "text/plain"
            else commonMime(uris.map { runCatching { context.contentResolver.getType(it) }.getOrNull() })
            payload.text?.let { putExtra(Intent.EXTRA_TEXT, it) }
            if (payload.relativePaths.isNotEmpty()) {
                putStringArrayListExtra("quick.albumPaths", ArrayList(payload.relativePaths))
            }
            when {
                uris.size == 1 -> putExtra(Intent.EXTRA_STREAM, uris.first())
                uris.isNotEmpty() -> putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            if (uris.isNotEmpty()) {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // FLAG_GRANT_READ_URI_PERMISSION also applies to URIs carried in ClipData, so
                // every URI goes into the clip, with the first one seeding it.
                val clip = ClipData.newUri(
                        context.contentResolver, "Selected files", uris.first())
                uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
                clipData = clip
            }
        }
        return intent
    }

    fun intent(context: Context, items: List<MediaItemObj>): Intent {
        // Empty input throws here because uris.first() below needs at least one element; uris
        // always has the same length as items.
        require(items.isNotEmpty())
        val uris = items.map { item ->
            val uri = requireNotNull(item.uri)
            // file: URIs are turned into content URIs through the app's FileProvider so that other
            // apps can read them; any other scheme throws.
            when (uri.scheme) {
                ContentResolver.SCHEME_FILE -> FileProvider.getUriForFile(
                        context, "${context.packageName}.files",
                        File(requireNotNull(uri.path)),
                )
                ContentResolver.SCHEME_CONTENT -> uri
                else -> error("This file cannot be shared")
            }
        }
        return Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
            type = commonMime(items.map { it.mimeType })
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris.single())
            else putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            val clip = ClipData.newUri(
                    context.contentResolver, "Selected files", uris.first())
            uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            clipData = clip
        }
    }

    /** Narrowest MIME type covering all [types]: the shared type, "family/*", or "*/*". */
    internal fun commonMime(types: List<String?>): String {
        val mime = types.map { it?.takeIf { type -> '/' in type && type != "*/*" } ?: "application/octet-stream" }.distinct()
        if (mime.size == 1) return mime.single()
        val media = mime.map { it.substringBefore('/') }.distinct()
        return if (media.size == 1) "${media.single()}/*" else "*/*"
    }
}
