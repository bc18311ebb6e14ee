/*
 * Downloads one file from a paired peer device, named by a content URI on this app's ".stream"
 * authority, into local storage. A small LRU also keeps recent media lists under random keys so a
 * viewer can look its queue up again. save checks the URI and collects the accepted folder links
 * for the pair. It then asks the peer for the file's metadata over one session and maps the file
 * to a local folder through those links, or lets the user pick a folder tree. Chunks stream over a
 * second session into a SyncFolder, followed by a media scan.
 */
package app.iso.gk.sync

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Base64
import android.util.LruCache
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.ScanTransferGuard
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

object StreamDownloads {
  /**
   * Holds at most four lists, so a key from remember can later miss once newer lists evict it.
   */
  private val queues = LruCache<String, List<MediaItemObj>>(4)

  fun remember(items: List<MediaItemObj>): String {
    val id = UUID.randomUUID().toString()
    queues.put(id, items)
    return id
  }

  /**
   * Gives the remembered list only if it contains an item with this uri; a null or evicted key, or
   * a list without the uri, yields null.
   */
  fun queue(key: String?, uri: Uri): List<MediaItemObj>? =
    key?.let { queues[it] }?.takeIf { rows -> rows.any { it.uri == uri } }

  suspend fun save(activity: FragmentActivity, uri: Uri): String = withContext(Dispatchers.IO) {
    val expected = activity.packageName + ".stream"
    // Segment 0 names the pair, 1 the remote root and 3 the file path; any other authority or
    // segment count throws IllegalArgumentException.
    require(uri.authority == expected && uri.pathSegments.size == 4)
    val pathSegments = uri.pathSegments
    val pair = pathSegments[0]
    val root = pathSegments[1]
    val path = pathSegments[3]

    require(RemoteFolderView.validPath(path))
    DeviceSync.init(activity)
    val ui = DeviceSync.store.readPeerUi(pair)
    val folders = ui.optJSONArray("remoteFolders")
    // A received link is checked against its request under remoteId, and an offered link against
    // its offer under id; the entry must belong to this pair and be accepted, and a received link
    // must also name this link's id as its destination.
    val links = SyncFolders.list(ui).filter {
      val state = if (it.received) {
        ui.optJSONObject("folderRequests")?.optJSONObject(it.remoteId)
      } else {
        ui.optJSONObject("folderOffers")?.optJSONObject(it.id)
      }
      state != null && state.optString("pair") == pair &&
        state.optString("status") == "accepted" &&
        (!it.received || state.optString("destination") == it.id)
    }
    // Remote folder path paired with the local folder path of each accepted link.
    val legacySources = links.mapNotNull { link ->
      val old = folders?.let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
          .firstOrNull { it.optString("id") == link.remoteId }
      }
      old?.optString("path")?.takeIf { it.isNotBlank() }?.to(link.path)
    }

    val handle = openSession(activity, pair)
    // use closes the metadata session before the transfer opens a fresh one.
    val info = handle.use { query(root, path, it, "viewDownload") }
    val sourceRoot = info.getString("sourceRoot")
    val sourcePair = info.optString("sourcePair")
    val remoteView = info.optString("pairRelative")
    val linkTargets = links.map { it.remoteId to it.path }
    val dest = resolveStreamDestination(sourceRoot, path, sourcePair, remoteView, linkTargets, legacySources)
    val sourceBase = dest?.localRoot
    // With no linked local root the user picks a folder; dismissing the picker ends with a message
    // rather than an exception.
    val base = sourceBase ?: pick(activity) ?: return@withContext "Download canceled"
    val relative = dest?.relative ?: path
    // Captured so SyncFolder's callback can throw CancellationException once this coroutine is
    // cancelled.
    val token = currentCoroutineContext()
    // Each chunk is fetched by offset and length with a viewRead request and decoded as URL-safe
    // Base64.
    SyncFolder(activity, base, { token.ensureActive() }).use { out ->
      openSession(activity, pair).use { file ->
        downloadStreamFile(relative, info.getString("hash"), info.getLong("size"), out, { offset, length ->
          Base64.decode(query(root, path, file, "viewRead", offset, length).getString("bytes"), Base64.URL_SAFE)
        }) { name, hash, size -> out.commit(name, hash, size, null) }
      }
    }
    MediaScannerConnection.scanFile(activity, arrayOf("$base/$relative"), null, null)
    "Downloaded to $base/$relative"
  }

  private suspend fun pick(activity: FragmentActivity): String? =
    withContext(Dispatchers.Main.immediate) {
      // The result callback completes this deferred; a null Uri means the picker was dismissed.
      val answer = CompletableDeferred<Uri?>()
      val key = UUID.randomUUID().toString()
      val launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.OpenDocumentTree()) {
        answer.complete(it)
      }
      try {
        launcher.launch(null)
        val uri = answer.await() ?: return@withContext null
        // Keeps read and write access to the chosen tree after the app restarts.
        activity.contentResolver.takePersistableUriPermission(
          uri,
          Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        // Throws IllegalArgumentException with this message when treePath returns null.
        requireNotNull(ScanTransferGuard.treePath(uri)) { "Choose a device or SD card folder" }
      } finally {
        // Runs on success, error or cancellation, so the launcher never stays registered.
        launcher.unregister()
      }
    }

  private fun openSession(activity: FragmentActivity, pair: String): SyncTransport.Session =
    SyncTransport.openPeer(activity, DeviceSync.store.connection(pair).getJSONObject("peer"), "jg:view:1")

  private fun query(
    root: String,
    path: String,
    session: SyncTransport.Session,
    op: String,
    offset: Long = 0,
    length: Int = 0,
  ): JSONObject {
    // Each request carries all five fields; metadata calls send offset 0 and length 0.
    session.wire.send(JSONObject().put("op", op).put("root", root).put("path", path).put("offset", offset).put("length", length).toString().toByteArray())
    val answer = JSONObject(session.wire.receive().decodeToString())
    // A reply without ok set to true throws IllegalStateException with the peer's error text, or
    // "Download failed" when there is none.
    if (!answer.optBoolean("ok")) error(answer.optString("error", "Download failed"))
    return answer
  }
}
