/*
 * Serves media files held on a paired peer device as read-only content URIs, fetching their bytes
 * over a sync session only when they are read. The companion's uri() packs peer, root, size and
 * path into the URI, and item() parses and checks it for getType, query and openFile. A thumbnail
 * request fetches one JPEG in a single round trip and streams it through a pipe. A full read
 * returns a proxy descriptor whose callback runs on its own handler thread, opens one session on
 * first read, reuses it, and closes it on failure or release.
 */
package app.iso.gk.sync

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import android.provider.OpenableColumns
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Base64
import android.webkit.MimeTypeMap

import kotlin.io.use

import org.json.JSONObject

class StreamMediaProvider : ContentProvider() {
    override fun onCreate(): Boolean = true
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        throw UnsupportedOperationException()

    override fun getType(uri: Uri): String {
        // A thumbnail is always served as JPEG by openFile, so the flag overrides the extension
        // lookup.
        if (uri.getQueryParameter("thumbnail") == "1") return "image/jpeg"
        // For "clips/Beach.MP4" the lookup uses "mp4"; an unknown extension falls back to
        // octet-stream.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            item(uri).path.substringAfterLast('.').lowercase(),
        ) ?: "application/octet-stream"
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Nothing =
        throw UnsupportedOperationException()

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Nothing = throw UnsupportedOperationException()

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): MatrixCursor {
        val item = item(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            // Fills one row in projection order; any column other than name or size gets null. The
            // size comes from the URI, not from the peer.
            addRow(columns.map { column -> when (column) {
                OpenableColumns.DISPLAY_NAME -> item.path.substringAfterLast('/')
                OpenableColumns.SIZE -> item.size
                else -> null
            } })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than plain read throws IllegalArgumentException.
        require(mode == "r")
        val item = item(uri)
        val context = requireNotNull(context)
        if (uri.getQueryParameter("thumbnail") == "1") {
            DeviceSync.init(context)
            val peerJson = DeviceSync.store.connection(item.peer).getJSONObject("peer")
            // The session serves this one request and use closes it even when the response check
            // fails.
            val bytes = SyncTransport.openPeer(context, peerJson, "jg:view:1").use { session ->
                session.wire.send(JSONObject().put("op", "viewThumbnail")
                    .put("root", item.root).put("path", item.path).toString().toByteArray())
                val response = JSONObject(session.wire.receive().decodeToString())
                check(response.optBoolean("ok"))
                Base64.decode(response.getString("bytes"), Base64.URL_SAFE)
            }
            // An empty thumbnail or one larger than 131072 bytes is rejected.
            require(bytes.size in 1..131072)
            // openPipeHelper runs the writer on a background thread, and the auto-close stream
            // closes the pipe once the bytes are written.
            return openPipeHelper(uri, "image/jpeg", null, bytes,
                ContentProvider.PipeDataWriter<ByteArray> { output, _, _, _, body ->
                    ParcelFileDescriptor.AutoCloseOutputStream(output).use { it.write(body) }
                })
        }
        // The callback runs on this thread's looper, so the shared session variable is only
        // touched from one thread.
        val reader = HandlerThread("obvoTo stream reader").apply { start() }
        var session: SyncTransport.Session? = null
        val callback = object : ProxyFileDescriptorCallback() {
            override fun onGetSize(): Long = item.size

            override fun onRead(offset: Long, size: Int, data: ByteArray): Int {
                // Returning 0 signals end of file to the reader.
                if (offset >= item.size || size == 0) return 0
                try {
                    DeviceSync.init(context)
                    val connection = session ?: run {
                        val peerJson = DeviceSync.store.connection(item.peer)
                            .getJSONObject("peer")
                        SyncTransport.openPeer(context, peerJson, "jg:view:1").also {
                            session = it
                        }
                    }
                    // For size 65536, item size 100000 and offset 80000, want is min(65536, 20000,
                    // 131072) = 20000.
                    val want = minOf(size.toLong(), item.size - offset,
                        131072L).toInt()
                    connection.wire.send(JSONObject().put("op", "viewRead")
                        .put("root", item.root).put("path", item.path)
                        .put("offset", offset).put("length", want).toString().toByteArray())
                    val response = JSONObject(connection.wire.receive().decodeToString())
                    check(response.optBoolean("ok"))
                    val chunk = Base64.decode(response.getString("bytes"), Base64.URL_SAFE)
                    // A short chunk is accepted, but an empty or oversized one counts as a failed
                    // read.
                    require(chunk.size in 1..want)
                    chunk.copyInto(data)
                    return chunk.size
                } catch (cause: Exception) {
                    // Dropping the broken session makes the next read reconnect, while this read
                    // fails with EIO.
                    session?.close()
                    session = null
                    throw ErrnoException("read", OsConstants.EIO, cause)
                }
            }

            override fun onRelease() {
                // finally stops the thread even if closing the session throws.
                try { session?.close() } finally { reader.quitSafely() }
            }
        }
        try {
            val storage = context.getSystemService(StorageManager::class.java)
            return storage.openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY,
                callback, Handler(reader.looper))
        } catch (cause: Exception) {
            // If no descriptor is created, onRelease never runs, so the thread must be stopped
            // here.
            reader.quitSafely()
            throw cause
        }
    }

    // Path segments are peer / root / size / path.
    private fun item(uri: Uri): Item {
        val parts = uri.pathSegments
        require(parts.size == 4 && RemoteFolderView.validPath(parts[3]) &&
            RemoteFolderView.media(parts[3]))
        // A non-numeric size segment throws NumberFormatException.
        val item = Item(parts[0], parts[1], parts[3], parts[2].toLong())
        require(item.size >= 0)
        return item
    }

    private data class Item(val peer: String, val root: String, val path: String, val size: Long)

    companion object {
        fun uri(context: Context, peer: String, root: String, path: String, size: Long): Uri {
            require(RemoteFolderView.validPath(path) && RemoteFolderView.media(path) && size >= 0)
            // appendPath encodes each segment, so a path containing '/' stays one segment and
            // item() gets it back whole as parts[3].
            return Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("${context.packageName}.stream").appendPath(peer)
                .appendPath(root).appendPath(size.toString()).appendPath(path).build()
        }
    }
}
