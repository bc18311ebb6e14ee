/*
 * Browses a paired peer's shared folders and opens remote files in local viewers. Each page or
 * thumbnail call opens its own session on the IO dispatcher, sends one JSON request, reads one
 * JSON reply and closes the session. show puts a Compose overlay on the activity's content view
 * and wires it to page, thumbnail, media and downloads. media resolves a stream URI, picks a
 * viewer by MIME type and, for visual files, attaches the visual files from the same folder as an
 * album.
 */
package app.iso.gk.sync

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.ViewGroup
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.ExternalDocumentMetadata
import app.iso.gk.ui.viewer.FileViewerActivity
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.ui.viewer.PdfViewerActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RemoteFolderBrowser(
    private val fragment: Fragment,
    private val peerId: String
) {
    /**
     * These are getters, so each use reads the fragment anew. context throws if the fragment is
     * detached, and scope needs a live view lifecycle owner.
     */
    private val scope get() = fragment.viewLifecycleOwner.lifecycleScope
    private val context get() = fragment.requireContext()

    /**
     * DeviceSync.init runs first so that store is ready. The peer record is then looked up by
     * peerId.
     */
    private fun open(context: Context): SyncTransport.Session {
        DeviceSync.init(context)
        return SyncTransport.openPeer(context, DeviceSync.store.readPeerUi(peerId).getJSONObject("peer"), "jg:view:1")
    }

    /**
     * One send is paired with one receive on the same wire. A reply whose ok is not true throws
     * with the peer's error text, or with "Folder unavailable" if there is none.
     */
    private fun request(session: SyncTransport.Session, value: JSONObject): JSONObject {
        session.wire.send(value.toString().toByteArray())
        return JSONObject(session.wire.receive().decodeToString()).also {
            if (!it.optBoolean("ok")) error(it.optString("error", "Folder unavailable"))
        }
    }

    /**
     * An empty root asks for the peer's roots instead of a folder listing. after is the paging
     * cursor, and the reply's next (empty when absent) is the cursor for the following page.
     */
    suspend fun page(root: String, path: String, after: String): ViewingPage = withContext(Dispatchers.IO) {
        open(context).use { session ->
            val response = request(session, JSONObject().put("op", if (root.isEmpty()) "viewRoots" else "viewList").put("root", root).put("path", path).put("after", after))
            val entries = response.getJSONArray("entries")
            // A missing size becomes 0 and a missing root becomes an empty string.
            ViewingPage((0 until entries.length()).map { entries.getJSONObject(it).let { value -> ViewingEntry(value.getString("name"), value.getBoolean("dir"), value.optLong("size"), value.optString("root")) } }, response.optString("next"))
        }
    }

    suspend fun thumbnail(root: String, path: String): ImageBitmap? = withContext(Dispatchers.IO) {
        open(context).use { session ->
            val encoded = request(session, JSONObject().put("op", "viewThumbnail").put("root", root).put("path", path)).getString("bytes")
            // Base64 text longer than 180,000 characters is rejected before decoding, which keeps
            // the decoded bytes under about 135,000.
            require(encoded.length <= 180_000)
            val bytes = Base64.decode(encoded, Base64.URL_SAFE)
            // Returns null rather than throwing when the bytes are not a decodable image.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    }

    fun show(album: ViewingEntry? = null) {
        val composeView = ComposeView(context)
        val content = fragment.requireView().rootView.findViewById<ViewGroup>(android.R.id.content)
        content.addView(composeView, ViewGroup.LayoutParams(0, 0))
        composeView.setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                RemoteAlbumBrowser(
                    load = { root, path, after -> page(root, path, after) },
                    play = { root, path, length -> media(root, path, length) },
                    close = { content.removeView(composeView) },
                    album = album,
                    thumbnail = ::thumbnail,
                    download = { root, path -> StreamDownloads.save(fragment.requireActivity(), StreamMediaProvider.uri(context, peerId, root, path, 0L)) }
                )
            }
        }
        // Removes the overlay when the fragment's view is destroyed, so it doesn't stay on the
        // activity after the view is gone.
        fragment.viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = content.removeView(composeView)
        })
    }

    private fun errorMessage(exception: Exception) {
        // No dialog is shown once the fragment is no longer added, since context would then throw.
        if (fragment.isAdded) AlertDialog.Builder(context).setMessage(exception.message ?: "Device unavailable").setPositiveButton("Close", null).show()
    }

    fun media(root: String, path: String, length: Long) {
        scope.launch {
            try {
                val uri = StreamMediaProvider.uri(context, peerId, root, path, length)
                // An unknown type throws here, and the outer catch reports it in a dialog.
                val mime = requireNotNull(context.contentResolver.getType(uri))
                val viewer = when {
                    mime.startsWith("audio/") -> MusicPlayerActivity::class.java
                    // Images and videos share one viewer.
                    mime.startsWith("image/") || mime.startsWith("video/") -> VideoPlayerActivity::class.java
                    mime == "application/pdf" -> PdfViewerActivity::class.java
                    else -> FileViewerActivity::class.java
                }
                val intent = Intent(context, viewer).setAction(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                if (RemoteFolderView.visual(path)) {
                    // For example, "a/b/c.jpg" gives "a/b", while a top-level "c.jpg" gives "",
                    // which later yields entry paths without a leading slash.
                    val parent = path.substringBeforeLast('/', "")
                    val entries = streamDirectory(::page, root, parent)
                    val items = entries.filter { !it.directory && RemoteFolderView.visual(it.name) }.map { entry ->
                        val entryPath = if (parent.isEmpty()) entry.name else "$parent/${entry.name}"
                        val entryUri = StreamMediaProvider.uri(context, peerId, root, entryPath, entry.size)
                        val entryType = context.contentResolver.getType(entryUri).orEmpty()
                        // Video types get kind 3 and every other visual entry gets 1. Each entry's
                        // listed size is passed as its stream length.
                        MediaItemObj(ExternalDocumentMetadata.stableId(entryUri.toString()), entryUri, entry.name, null, null, 0, if (entryType.startsWith("video/")) 3 else 1, entryType)
                    }
                    intent.putExtra("stream.album", StreamDownloads.remember(items))
                }
                fragment.startActivity(intent)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errorMessage(e)
            }
        }
    }
}
