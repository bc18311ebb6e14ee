/*
 * Lets selected paired peers list, thumbnail, read and hash files inside chosen folders under the
 * storage base, where each shared folder gets its own random root id per peer. manage edits one
 * peer's map of granted folder paths through DeviceSync.store, and reply answers a peer's query by
 * turning a root id back into a local folder. Every filesystem access in reply goes through open,
 * which walks the path one component at a time without following symlinks and passes the final
 * descriptor to a callback.
 */
package app.iso.gk.sync

import androidx.appcompat.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import app.iso.gk.utils.ObvoToStorage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AndroidFolderViewing {
  /**
   * Key under which each peer's JSON keeps a map from absolute folder path to its random root id.
   */
  private const val grants = "viewOnlyFolders"

  /**
   * Parent of the share folder; eligible paths and path components are measured from here.
   */
  private val base
    get() = ObvoToStorage.shareFolder().parentFile!!

  // Only paths below the storage base that RemoteFolderView accepts can be shared.
  fun eligible(path: String) =
    path.startsWith("${base.absolutePath}/") && RemoteFolderView.validPath(
      path.removePrefix("${base.absolutePath}/"),
    )

  /** Open one share-root lookup, rejecting symlinks at every component. */
  internal fun <T> open(path: String, directory: Boolean, body: (FileDescriptor) -> T): T {
    require(eligible(path))
    // For example, with base /s the path /s/a/b gives the components a and b.
    val components = path.removePrefix("${base.absolutePath}/").split('/')
    // O_NOFOLLOW rejects a symlink at the last part of each open, and since every component is
    // opened on its own, this covers the whole path; O_NONBLOCK stops a FIFO from blocking the
    // open.
    val flags = OsConstants.O_RDONLY or OsConstants.O_CLOEXEC or OsConstants.O_NOFOLLOW or OsConstants.O_NONBLOCK
    var fd = Os.open(base.absolutePath, flags, 0)
    try {
      components.forEach { component ->
        require(OsConstants.S_ISDIR(Os.fstat(fd).st_mode))
        // Opening through /proc/self/fd of the already-open parent resolves the name inside that
        // exact directory, even if an ancestor is renamed meanwhile; the dup is closed by use.
        val next = ParcelFileDescriptor.dup(fd).use { parent ->
          Os.open("/proc/self/fd/${parent.fd}/$component", flags, 0)
        }
        // fd always holds exactly one open descriptor, which the finally block closes.
        Os.close(fd)
        fd = next
      }
      val mode = Os.fstat(fd).st_mode
      require(if (directory) OsConstants.S_ISDIR(mode) else OsConstants.S_ISREG(mode))
      // The descriptor is closed as soon as body returns, so body must not keep it.
      return body(fd)
    } finally {
      Os.close(fd)
    }
  }

  /** Lets the user choose which paired devices may view this folder. */
  fun manage(c: Context, path: String) {
    if (!eligible(path)) return
    val cfg = DeviceSync.config(c)
    val ids = SyncPeers.ids(cfg)
    if (ids.isEmpty()) return Toast.makeText(c, "Pair a device in Sync first.", Toast.LENGTH_LONG).show()
    val labels = ids.map { SyncPeers.view(cfg, it).getJSONObject("peer").optString("name", "Device") }
    // A box starts checked when this peer's grant map already holds the path.
    val selected = BooleanArray(ids.size) { i ->
      SyncPeers.view(cfg, ids[i]).optJSONObject(grants)?.has(path) == true
    }
    val view = ComposeView(c)
    val dialog = AlertDialog.Builder(c).setTitle("Stream").setView(view)
      .setPositiveButton("Done", null).create()
    view.setContent {
      MaterialTheme(if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
        val scope = rememberCoroutineScope()
        LazyColumn {
          items(ids.size, key = { ids[it] }) { index ->
            val checked = remember { mutableStateOf(selected[index]) }
            val busy = remember { mutableStateOf(false) }
            // The switch stays disabled while busy, so one change finishes before the next starts.
            StreamPermission(labels[index], checked.value, !busy.value) { on ->
              busy.value = true; scope.launch { try {
                withContext(Dispatchers.IO) {
                  // Granting first runs the path through open, so a path that fails the
                  // symlink-free walk is never stored.
                  if (on) open(path, true) {}
                  DeviceSync.store.updatePeer(ids[index]) { peer ->
                    SyncUnpair.requireActive(peer, ids[index])
                    val grant = peer.optJSONObject(grants) ?: JSONObject()
                    if (on) {
                      // An existing id is kept, so a peer that already knows this root keeps the
                      // same id.
                      if (!grant.has(path)) grant.put(path, UUID.randomUUID().toString())
                    } else grant.remove(path)
                    peer.put(grants, grant)
                  }
                }
                // UI state changes only after the store update succeeds; any failure shows a toast
                // instead.
                checked.value = on; selected[index] = on
              } catch (e: CancellationException) { throw e } catch (_: Exception) {
                Toast.makeText(c, "Could not change folder access", Toast.LENGTH_LONG).show()
              } finally { busy.value = false } }
            }
          }
        }
      }
    }
    dialog.setOnDismissListener { view.disposeComposition() }
    dialog.show()
  }

  fun reply(peer: JSONObject, q: JSONObject): JSONObject {
    val folders = peer.optJSONObject(grants) ?: JSONObject()
    val op = q.getString("op")
    val roots = linkedMapOf<String, String>()
    // The map is turned around to root id to path and ineligible paths are dropped; if two paths
    // share an id, the later one wins.
    folders.keys().asSequence().filter(::eligible).forEach { path ->
      roots[folders.getString(path)] = path
    }
    if (op == "viewRoots") {
      return JSONObject().put("entries", JSONArray(roots.map { (root, path) ->
        JSONObject().put("root", root).put("name", File(path).name).put("dir", true)
      }))
    }
    val root = q.getString("root"); val rel = q.optString("path")
    // Every op other than viewRoots passes its root, relative path and op to
    // RemoteFolderView.requireAccess before anything is opened.
    RemoteFolderView.requireAccess(roots.keys, root, rel, op)
    val folder = roots.getValue(root)
    // An empty relative path means the shared folder itself.
    val path = if (rel.isEmpty()) folder else "$folder/$rel"
    if (op == "viewDownload") return open(path, false) { fd ->
      val d = MessageDigest.getInstance("SHA-256")
      // The stream wraps a dup, so closing it leaves fd open for the later fstat.
      ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(fd)).use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) { val read = input.read(buffer); if (read < 0) break; d.update(buffer, 0, read) }
      }
      val mapping = mappedStreamDestination(folder, rel, SyncFolders.list(peer).map { it.path to it.id })
      // With no mapping, both pair fields are sent as empty strings.
      JSONObject().put("sourcePair", mapping?.localRoot ?: "")
        .put("pairRelative", mapping?.relative ?: "")
        .put("sourceRoot", folder)
        .put("hash", d.digest().joinToString("") { "%02x".format(it) })
        .put("size", Os.fstat(fd).st_size)
    }
    if (op == "viewThumbnail") return open(path, false) { fd ->
      val bitmap = if (rel.substringAfterLast('.').lowercase(Locale.ROOT) in RemoteFolderView.photos) {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFileDescriptor(fd, null, opts)
        var sample = 1
        // For a 4000 by 3000 photo the sample goes 1, 2, 4, 8, 16 and stops at 16, since 4000 / 16
        // = 250 is no longer above 384.
        while (maxOf(opts.outWidth, opts.outHeight) / sample > 384) sample *= 2
        BitmapFactory.decodeFileDescriptor(fd, null, BitmapFactory.Options().apply { inSampleSize = sample })
      } else {
        val retriever = MediaMetadataRetriever()
        try {
          retriever.setDataSource(fd)
          // Videos give the sync frame closest to time zero, scaled to fit 192 by 192.
          retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 192, 192)
        } finally {
          retriever.release()
        }
      }
      val bytes = ByteArrayOutputStream()
      try {
        // A bitmap that failed to decode fails requireNotNull, and a failed JPEG encode fails
        // check.
        check(requireNotNull(bitmap).compress(Bitmap.CompressFormat.JPEG, 72, bytes))
      } finally {
        bitmap.recycle()
      }
      JSONObject().put("bytes", Base64.encodeToString(bytes.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
    }
    if (op == "viewRead") return open(path, false) { fd ->
      val offset = q.getLong("offset"); val length = q.getLong("length")
      // The offset may equal the file size, and the length is 1 to 131072 bytes.
      require(offset in 0..Os.fstat(fd).st_size && length in 1L..131072L)
      val buffer = ByteArray(length.toInt())
      Os.lseek(fd, offset, OsConstants.SEEK_SET)
      // One read may return fewer bytes than asked for; only count bytes are encoded, so at end of
      // file the result is an empty string.
      val count = Os.read(fd, buffer, 0, buffer.size)
      JSONObject().put("bytes", Base64.encodeToString(buffer, 0, count, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
    }
    // Any other op lists a directory in pages of 100 names, sorted by name.
    return open(path, true) { fd ->
      ParcelFileDescriptor.dup(fd).use { directory ->
        val source = File("/proc/self/fd/${directory.fd}")
        val after = q.optString("after")
        val all = checkNotNull(source.list()) { "Folder unavailable" }
          .filter { RemoteFolderView.visibleName(it) && it > after }
          .sorted()
        val page = all.take(100)
        JSONObject()
          .put("entries", JSONArray(page.mapNotNull { name ->
            val stat = runCatching { Os.lstat(File(source, name).path) }.getOrNull()
              ?: return@mapNotNull null
            val isDirectory = OsConstants.S_ISDIR(stat.st_mode)
            // Only directories and regular files that RemoteFolderView.media accepts are listed.
            if (isDirectory || OsConstants.S_ISREG(stat.st_mode) && RemoteFolderView.media(name)) {
              JSONObject().put("name", name).put("dir", isDirectory).put("size", stat.st_size)
            } else null
          }))
          .put("next", if (page.size == 100) page.last() else "")
      }
    }
  }
}
