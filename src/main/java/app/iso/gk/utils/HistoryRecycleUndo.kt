/*
 * Keeps a private map from a file's path and content hash to a recycle key, checks whether that
 * key still points at a file in the Recycle Bin, and restores it. record and key write and read
 * the map, recoverable resolves a key to Recycle Bin media, and restore guards and delegates the
 * actual restore. bind, showSync and showEmptyFolders build Undo buttons and bottom sheets on top
 * of these. UI work runs in lifecycleScope, and each disk, preference or query step is switched to
 * Dispatchers.IO.
 */
package app.iso.gk.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncFileHistory
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HistoryRecycleUndo {
    /**
     * A separate preferences file holding only identity-to-recycle-key entries.
     */
    private fun prefs(c: Context) =
        c.getSharedPreferences("history_recycle_undo", Context.MODE_PRIVATE)

    // Stable preference key for a file: hex SHA-256 of "path|hash".
    private fun identity(path: String, hash: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("$path|$hash".toByteArray())
        // Formatter treats a negative Byte as unsigned, so -1 becomes "ff" and the result is
        // always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun record(c: Context, path: String, hash: String, key: String) {
        // commit writes synchronously and returns false on failure, and check then throws
        // IllegalStateException so a lost write is not silent. Recording the same path and hash
        // again overwrites the earlier key.
        check(prefs(c).edit().putString(identity(path, hash), key).commit())
    }

    /**
     * Returns an empty string when nothing was recorded, and blank keys are rejected by both bind
     * and recoverable.
     */
    fun key(c: Context, path: String, hash: String) =
        prefs(c).getString(identity(path, hash), null).orEmpty()

    // Resolves the recycle key to a file that is still in the Recycle Bin, or null.
    internal fun recoverable(c: Context, originalKey: String): MediaItemObj? {
        // The stored key is mapped through StorageLayoutMigration.recoveryKey before any lookup.
        val key = StorageLayoutMigration.recoveryKey(c, originalKey)
        // The key must also exist in the "recycle_origins" preferences, so an unknown key returns
        // null before storage or MediaStore is touched.
        if (key.isBlank() || !c.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE).contains(key))
            return null
        return runCatching {
            // Absolute paths such as "/x/a.jpg" become file URIs, and any other string is parsed
            // as a URI.
            val uri = if (key.startsWith('/')) Uri.fromFile(File(key)) else Uri.parse(key)
            // File URIs give their path directly. Other URIs query the MediaStore DATA column and
            // take the first row, so an empty cursor or a null query result yields null.
            val path = if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path else c.contentResolver.query(
                uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
            // A null path, or a path that is not a regular file, ends the lookup with null.
            val media = FileBrowser.media(c, File(path ?: return@runCatching null).takeIf { it.isFile }
                ?: return@runCatching null)
            // The file counts only if RecycleBinUtil accepts it as Recycle Bin media, and
            // getOrNull turns any exception thrown above into null.
            media.takeIf { RecycleBinUtil.isRecycleBinMedia(it) }
        }.getOrNull()
    }

    /**
     * Synchronized on the object, so concurrent restore calls from different coroutines run one at
     * a time.
     */
    @Synchronized
    internal fun restore(c: Context, key: String): Boolean {
        BackupReadOnly.requireWritable()
        // check throws IllegalStateException with this message while a transfer or queued sync run
        // is active.
        check(!DeviceSync.isTransferring && !SyncRunQueue.active) { "Stop sync before restoring" }
        // Returns false without restoring when the key no longer resolves to Recycle Bin media.
        val item = recoverable(c, key) ?: return false
        return restoreFromRecycleBin(c, item)
    }

    fun bind(owner: LifecycleOwner, parent: LinearLayout, recycleKey: String) {
        if (recycleKey.isBlank()) return
        val c = parent.context
        val undo = MaterialButton(c, null, R.attr.materialButtonOutlinedStyle)
        undo.text = "Undo"
        undo.contentDescription = "Restore from Recycle Bin"
        // The button starts hidden and appears only after the background check below confirms the
        // file is recoverable.
        undo.visibility = View.GONE
        parent.addView(undo)
        owner.lifecycleScope.launch {
            val restorable = withContext(Dispatchers.IO) {
                recoverable(c.applicationContext, recycleKey) != null
            }
            // This runs back on the lifecycle scope's main dispatcher, where the view may be
            // changed.
            undo.visibility = if (restorable) View.VISIBLE else View.GONE
        }
        undo.setOnClickListener {
            // Sync state is checked again at click time, because sync may have started after the
            // button was shown.
            if (DeviceSync.isTransferring || SyncRunQueue.active) {
                c.showMessage("Stop the active sync before restoring this file")
                return@setOnClickListener
            }
            // Disabled while the restore runs so repeated taps do nothing. It is re-enabled only
            // if the restore fails.
            undo.isEnabled = false
            owner.lifecycleScope.launch {
                val restored = withContext(Dispatchers.IO) {
                    // Any exception from restore, including the sync and writability guards, is
                    // reported as a failed restore.
                    runCatching {
                        app.iso.gk.utils.HistoryRecycleUndo
                            .restore(c.applicationContext, recycleKey)
                    }.getOrDefault(false)
                }
                if (restored) {
                    undo.visibility = View.GONE
                    DuplicateScanCompletion.success("File restored from Recycle Bin", "Undo complete")
                } else {
                    undo.isEnabled = true
                    c.showMessage("This file could not be restored. It may have been permanently deleted or need storage access.")
                }
            }
        }
    }

    fun showSync(a: FragmentActivity, state: SyncActivity.State) {
        val dialog = BottomSheetDialog(a)
        val ui = GroupedMenuUi(a)
        ui.header("Undo sync changes") { dialog.dismiss() }
        a.lifecycleScope.launch {
            val entries = withContext(Dispatchers.IO) {
                // Scans the most recent 2000 history entries. It keeps only recycle operations for
                // this peer and folder where at least one side is local.
                SyncFileHistory.recent(a.applicationContext, 2_000).mapNotNull { entry ->
                    if (entry.peerId != state.peerId || entry.folderId != state.folderId ||
                        !entry.operation.startsWith("RECYCLE") ||
                        (!entry.sourceLocal && !entry.destinationLocal)) return@mapNotNull null
                    // Uses the local side's path, preferring the source when both are local.
                    val path = if (entry.sourceLocal) entry.sourcePath else entry.destinationPath
                    // A missing key comes back blank, fails recoverable and drops the entry.
                    key(a.applicationContext, path, entry.hash).takeIf { value ->
                        recoverable(a.applicationContext, value) != null
                    }?.let { path to it }
                }.distinctBy { it.second }
            }
            ui.column.addView(TextView(a).apply {
                text = if (entries.isEmpty()) "No files from this folder pair are currently available to restore from this device’s Recycle Bin. Sent or received copies are not deleted by Undo."
                else "Restore files deleted by this folder pair. Stop the active sync before restoring so the files are not removed again. Permanent deletions cannot be undone."
                textSize = 15f
            })
            // Rows are appended after the sheet is already showing, and bind checks recoverability
            // again for each row.
            entries.forEach { (path, key) ->
                val row = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
                row.addView(TextView(a).apply { text = path; textSize = 14f })
                ui.column.addView(row)
                bind(a, row, key)
            }
        }
        dialog.setContentView(ui.scroll)
        dialog.setOnShowListener {
            // Opens the sheet fully expanded rather than at its default peek height.
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        dialog.show()
    }

    fun showEmptyFolders(a: FragmentActivity) {
        val dialog = BottomSheetDialog(a)
        val ui = GroupedMenuUi(a)
        ui.header("Folder cleanup history") { dialog.dismiss() }
        a.lifecycleScope.launch {
            val entries = withContext(Dispatchers.IO) {
                // Returns (id, json) pairs, which are destructured below.
                RecycleAlbums.recoveryHistory(a.applicationContext, "empty_folders")
            }
            if (entries.isEmpty()) ui.column.addView(TextView(a).apply {
                text = "No recoverable folder cleanups"
            })
            entries.forEach { (id, json) ->
                val row = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
                row.addView(TextView(a).apply { text = json.optString("path"); textSize = 16f })
                val button = MaterialButton(a, null, R.attr.materialButtonOutlinedStyle).apply {
                    text = "Undo"
                    contentDescription = "Restore folder"
                }
                row.addView(button)
                ui.column.addView(row)
                button.setOnClickListener {
                    if (DeviceSync.isTransferring) {
                        a.showMessage("Stop the active sync before restoring this folder")
                        return@setOnClickListener
                    }
                    button.isEnabled = false
                    a.lifecycleScope.launch {
                        // restored becomes false on any failure except cancellation.
                        val restored = try {
                            val batch = withContext(Dispatchers.IO) {
                                BackupReadOnly.requireWritable()
                                // History is read again at click time, so a cleanup that has gone
                                // since the sheet opened raises an error, which is caught below as
                                // a failure.
                                val current = RecycleAlbums.recoveryHistory(a.applicationContext, "empty_folders")
                                    .firstOrNull { it.first == id }?.second
                                    ?: error("This cleanup is no longer available")
                                CleanupRestoreBatch(
                                    current.optBoolean("empty"),
                                    RecycleAlbums.recoveryMembers(a.applicationContext, id)
                                )
                            }
                            // restoreCleanupBatch receives the batch plus three suspend callbacks:
                            // check a member key, restore a member key, and restore the empty
                            // folder with review.
                            restoreCleanupBatch(
                                batch,
                                { key ->
                                    withContext(Dispatchers.IO) {
                                        recoverable(a.applicationContext, key) != null
                                    }
                                },
                                { key ->
                                    withContext(Dispatchers.IO) {
                                        app.iso.gk.utils.HistoryRecycleUndo.restore(a.applicationContext, key)
                                    }
                                },
                                { restoreEmptyFolderWithReview(a, id) }
                            )
                        } catch (cause: CancellationException) {
                            // Cancellation is rethrown so coroutine cancellation propagates
                            // instead of being reported as a failed restore.
                            throw cause
                        } catch (_: Exception) {
                            false
                        }
                        if (restored) {
                            // A successful restore hides the row. A failure keeps it and
                            // re-enables the button for a retry.
                            row.visibility = View.GONE
                            DuplicateScanCompletion.success("Folder restored from Recycle Bin", "Undo complete")
                        } else {
                            button.isEnabled = true
                            a.showMessage("The folder could not be fully restored. Remaining items were kept.")
                        }
                    }
                }
            }
        }
        dialog.setContentView(ui.scroll)
        dialog.setOnShowListener {
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        dialog.show()
    }
}
