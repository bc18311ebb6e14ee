/*
 * Opens a history tile's media in a viewer screen after checking that its URI can still be read.
 * It stores no state of its own; the tile's JSON record supplies type, MIME, name and folder. The
 * MIME fallback and the size are then packed into a MediaItemObj for the chosen viewer.
 */
package app.iso.gk.ui

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.TextView
import android.widget.Toast

import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.AudioPlayerActivity
import app.iso.gk.ui.viewer.PdfViewerActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity

import java.io.File

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Size comes from opening the URI on the IO dispatcher, and null marks it unreadable, so the tile
 * is disabled with a message. Type defaults to 1. Other types open only as PDF; otherwise a toast
 * is shown. Routing: PDF goes to the PDF viewer, type 2 to the audio player, anything else to the
 * video player. The id falls back to the URI string's hash, and the size is clamped to at least 0.
 */
internal class MediaTilePreview(private val activity: DuplicateHistoryActivity, private val image: MediaTileImageView, private val state: TextView, private val deleted: Boolean, private val data: JSONObject, private val uri: Uri) : suspend () -> Unit { override suspend operator fun invoke() { val size: Long? = withContext(Dispatchers.IO) { runCatching { activity.contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor -> descriptor.length } }.getOrNull() }; if (activity.isFinishing || activity.isDestroyed) return; if (size == null) { image.setImageDrawable(null); image.isEnabled = false; state.text = when { deleted -> "No longer available in Recycle Bin"; activity.organizer -> "File no longer available here"; else -> "Kept · unavailable" }; return }; val type = data.optInt("type", 1); val mime = data.optString("mime").ifBlank { when (type) { 1 -> "image/*"; 2 -> "audio/*"; 3 -> "video/*"; else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(data.optString("name").substringAfterLast('.').lowercase()).orEmpty() } }; if (type !in listOf(1, 2, 3) && mime != "application/pdf") { Toast.makeText(activity, "Preview is not available for this file type", Toast.LENGTH_SHORT).show(); return }; val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(uri.toString().hashCode().toLong()); val mediaItem = MediaItemObj(id, uri, data.optString("name"), null, if (deleted && uri.scheme == "file") File(uri.path.orEmpty()).parent else data.optString("folder"), max(0L, size), type, mime); val target: Class<*> = when { mime == "application/pdf" -> PdfViewerActivity::class.java; type == 2 -> AudioPlayerActivity::class.java; else -> VideoPlayerActivity::class.java }; activity.startActivity(Intent(activity, target).setAction(Intent.ACTION_VIEW).setDataAndType(uri, mime).putExtra("MediaKey", mediaItem)) } }
