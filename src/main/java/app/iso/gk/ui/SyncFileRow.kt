/*
 * Shows one side, source or destination, of a sync file trace as a row: a Compose view draws
 * labels from a state holder, and a single ImageView thumbnail is hosted through AndroidView both
 * there and in EndpointArtwork. bind builds a key from the trace and stops early when the key is
 * unchanged. Otherwise it resets labels, placeholder icon and click handling, then starts a
 * coroutine in the fragment's view lifecycle that looks up local media or a remote preview on the
 * IO dispatcher. Attaching replays the last binding, and detaching cancels that work and clears
 * the key so the replay reloads.
 */
package app.iso.gk.ui

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncFilePreview
import app.iso.gk.sync.SyncFileTrace
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.HistoryRecycleUndo
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.setMediaThumbnail
import app.obvoto.shared.screens.SyncEndpointArtwork
import app.obvoto.shared.screens.SyncTransferFileContent
import com.bumptech.glide.Glide
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SyncFileRow(private val fragment: Fragment, private val endpointPreview: Boolean = false) : FrameLayout(fragment.requireContext()) {

  /**
   * Last arguments given to bind, kept so onAttachedToWindow can repeat the call.
   */
  private data class Binding(val trace: SyncFileTrace, val source: Boolean, val showDevice: Boolean)

  private var latest: Binding? = null
  private val thumbnail = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
  /**
   * Null means nothing is bound: the composition draws nothing and EndpointArtwork receives false.
   */
  private val labels = mutableStateOf<Labels?>(null)
  private var work: Job? = null
  /**
   * Fingerprint of what is shown. It is reset on unbind and detach so that a later bind of the
   * same trace loads again.
   */
  private var key = ""

  private data class Labels(val device: String?, val name: String, val path: String, val status: String)

  init {
    // Only used as a source of the default text color, typeface and size
    val text = TextView(context).apply { textSize = 13f }
    visibility = GONE
    addView(ComposeView(context).apply {
      importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
      // The composition is disposed when the row leaves the window, and onAttachedToWindow rebinds
      // the row.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
      setContent {
        val value = labels.value ?: return@setContent
        // The Compose text copies the color, size and typeface of the hidden TextView, converted
        // from pixels to sp.
        val style = TextStyle(color = Color(text.currentTextColor), fontSize = with(LocalDensity.current) { text.textSize.toSp() }, fontFamily = FontFamily(text.typeface))
        SyncTransferFileContent(value.device, value.name, value.path, value.status, style, !endpointPreview) {
          AndroidView({ thumbnail }, Modifier.fillMaxSize())
        }
      }
    }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
  }

  /**
   * The thumbnail forwards clicks to performClick, so the row's own listener, which opens the
   * media, handles taps on the artwork.
   */
  @Composable fun EndpointArtwork(platform: @Composable (Modifier, Boolean) -> Unit) =
    SyncEndpointArtwork(labels.value != null, { AndroidView({ thumbnail }, Modifier.fillMaxSize().clickable { performClick() }) }, platform)

  fun bind(trace: SyncFileTrace?, source: Boolean, showDevice: Boolean = false) {
    // A null trace when nothing is bound does nothing.
    if (trace == null && latest == null) return
    latest = if (trace != null) Binding(trace, source, showDevice) else null
    // Unbinding hides the row, stops any pending load, drops labels and the click handler, and
    // clears the thumbnail.
    if (trace == null) { visibility = GONE; work?.cancel(); key = ""; labels.value = null; setOnClickListener(null); isClickable = false; Glide.with(context.applicationContext).clear(thumbnail); return }
    val path = if (source) trace.sourcePath else trace.destinationPath
    val device = if (source) trace.sourceDevice else trace.destinationDevice
    val local = if (source) trace.sourceLocal else trace.destinationLocal
    // A "Transferring" entry that is not the current transfer was interrupted
    val status = if (trace.status != "Transferring" || SyncActivity.current.fileTrace?.id == trace.id) trace.status else "Incomplete"
    // Whether the preview hash is known is part of the key, so a bind after the preview arrives
    // reloads, for example "7:Done:/a/b.jpg:true:false:Phone:false" becoming "…:true".
    val next = "${trace.id}:${status}:$path:$source:$showDevice:$device:${SyncFilePreview.known(trace.hash)}"
    visibility = VISIBLE
    if (key == next) return
    key = next; work?.cancel()
    val preview = trace.localPreview()
    // With no local preview, the status gets a note that the file appears only after verification.
    labels.value = Labels(device.takeIf { showDevice }, File(path).name, path, if (preview != null) status else "$status · Available after verification")
    contentDescription = "${if (source) "Source" else "Destination"} · $device · $path · $status"
    Glide.with(context.applicationContext).clear(thumbnail)
    thumbnail.setImageResource(R.drawable.ic_system_file_picker)
    setOnClickListener(null); isClickable = false
    work = fragment.viewLifecycleOwner.lifecycleScope.launch {
      val media = withContext(Dispatchers.IO) { runCatching { when {
        // For recycle operations, the recoverable copy is looked up by the local path and the
        // hash.
        trace.operation.startsWith("RECYCLE") && (trace.sourceLocal || trace.destinationLocal) -> {
          val original = if (trace.sourceLocal) trace.sourcePath else trace.destinationPath
          HistoryRecycleUndo.recoverable(context.applicationContext, HistoryRecycleUndo.key(context.applicationContext, original, trace.hash))
        }
        preview != null -> File(preview).takeIf(File::isFile)?.let { FileBrowser.media(context.applicationContext, it) }
        else -> null
      } }.getOrNull() }
      // A remote preview is fetched only when no local media was found.
      val remote = if (media != null) null else withContext(Dispatchers.IO) { SyncFilePreview.file(context.applicationContext, trace.hash) }
      // The row was rebound while loading
      if (key != next) return@launch
      // When a local preview path was expected but did not resolve, the status says the file has
      // moved.
      if (media == null) { remote?.let { Glide.with(thumbnail).load(it).into(thumbnail) }; if (preview != null) labels.value = labels.value?.copy(status = "$status · File no longer at this location") ; return@launch }
      // When this side is not local, the tap opens the local media instead, and the status says
      // so.
      thumbnail.setMediaThumbnail(media); if (!local) labels.value = labels.value?.copy(status = "${labels.value?.status ?: status} · Opens the local copy")
      setOnClickListener { TransferCompletion.openFile(fragment.requireActivity(), File(media.folderPath ?: "", media.nameRaw ?: "").path) }
    }
  }

  override fun onAttachedToWindow() { super.onAttachedToWindow(); latest?.let { bind(it.trace, it.source, it.showDevice) } }
  /**
   * Clearing the key makes the rebind in onAttachedToWindow run the full load.
   */
  override fun onDetachedFromWindow() { work?.cancel(); Glide.with(context.applicationContext).clear(thumbnail); key = ""; super.onDetachedFromWindow() }
}
