/*
 * Shows a bottom-sheet dialog where the user picks a video filter, tunes its strength or tint, and
 * sees a single-frame FFmpeg preview before applying it to the whole video. Compose state lives in
 * local delegated variables inside show. requestPreview replaces any pending render with a
 * debounced call to renderPreview on the IO dispatcher. In parallel, a thumbnail job captures one
 * small frame with extractFrame and renders a thumbnail per filter from it with renderThumb. Apply
 * copies type, amount and tint into the view model before running the filter action, and dismissal
 * cancels both jobs and drops the bitmaps.
 */
package app.iso.gk.ui.edit.video

import android.graphics.BitmapFactory
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.lifecycleScope
import app.iso.gk.model.Filter
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.Data
import app.iso.gk.utils.EditorExecution
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.FFmpegTypeAction
import app.iso.gk.utils.FilterAdjustments
import app.iso.gk.utils.FilterType
import app.iso.gk.utils.VideoFilters
import app.iso.gk.viewmodel.EditVideoViewModel
import app.obvoto.shared.screens.EditorFilterAdjustment
import app.obvoto.shared.screens.EditorFilterColor
import app.obvoto.shared.screens.EditorFilterOption
import app.obvoto.shared.screens.VideoFilterContent
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.ranges.coerceAtLeast

object VideoFilterSheet {
    fun show(
        activity: AppCompatActivity,
        model: EditVideoViewModel,
        position: Long,
        onClose: () -> Unit,
    ) {
        val dialog = BottomSheetDialog(activity)
        val filters = Data.filters
        // Duplicates are removed because swatch selection is decided by tint equality, so a
        // repeated color would show more than one swatch as selected.
        val colors = Data.colors.distinct()
        var selected by mutableStateOf(0)
        var amount by mutableStateOf(0f)
        // This is the starting tint; a swatch shows as selected when FilterAdjustments.tint of its
        // color equals this value.
        var tint by mutableStateOf(0x50FF0000)
        var previewJob: Job? = null
        var thumbnailJob: Job? = null
        // This is a plain variable, not Compose state, because only the dismiss listener reads it,
        // to skip onClose when the sheet closes through Apply.
        var applying = false
        var previewImage by mutableStateOf<ImageBitmap?>(null)
        var previewStatus by mutableStateOf("Preparing preview…")
        var previewReady by mutableStateOf(false)
        val thumbnails = mutableStateMapOf<FilterType, ImageBitmap>()

        fun requestPreview() {
            // Only the latest settings should reach the screen, so the older job is cancelled, and
            // renderPreview's cancellation hook also stops its FFmpeg session.
            previewJob?.cancel()
            previewReady = false
            previewStatus = "Preparing preview…"
            // The values are captured now so that later state changes cannot alter a render that
            // is already queued.
            val type = filters[selected].filterType
            val value = amount
            val selectedTint = tint
            previewJob = activity.lifecycleScope.launch {
                // This debounces rapid taps: a newer request cancels the job during this delay,
                // before any FFmpeg work starts.
                delay(180)
                val image = try {
                    withContext(Dispatchers.IO) {
                        renderPreview(activity, type, value, selectedTint, position, model)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that a superseded job ends quietly instead of
                    // showing the error status.
                    throw e
                } catch (_: Exception) {
                    null
                }
                if (image == null) {
                    previewStatus = "Could not preview this filter. Select it again to retry."
                } else {
                    previewImage = image
                    previewStatus = "Preview frame • full-resolution video on Apply"
                    // A NONE filter still shows its preview, but Apply stays disabled for it.
                    previewReady = type != FilterType.NONE
                }
            }
        }

        // The composition is disposed when the view detaches, and the dismiss listener also
        // disposes it explicitly.
        val content = ComposeView(dialog.context).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                SharedAndroidTheme(this) {
                    // A null range means the filter has no adjustable value, so no slider is
                    // passed.
                    val range = VideoFilters.control(filters[selected].filterType)
                    VideoFilterContent(
                        title = "Video filters · ${filters[selected].name}",
                        options = filters.map {
                            EditorFilterOption(it.name, thumbnails[it.filterType])
                        },
                        selected = selected,
                        preview = previewImage,
                        status = previewStatus,
                        adjustment = range?.let {
                            EditorFilterAdjustment(
                                it.position(amount),
                                it.intervals,
                                String.format(Locale.US, "%.3f", amount),
                            )
                        },
                        colors = if (filters[selected].filterType == FilterType.COLOR) {
                            colors.map { color ->
                                EditorFilterColor(
                                    "Color ${Integer.toHexString(color)}",
                                    Color(color),
                                    FilterAdjustments.tint(color) == tint,
                                )
                            }
                        } else emptyList(),
                        canApply = previewReady,
                        onSelect = { index ->
                            selected = index
                            amount = VideoFilters.control(filters[index].filterType)?.initial ?: 0f
                            requestPreview()
                        },
                        onAdjust = { position ->
                            range?.let {
                                val next = it.value(position)
                                // While the user drags, only the amount changes and Apply is
                                // disabled; the render waits for onAdjustmentFinished, so FFmpeg
                                // does not run on every slider step.
                                if (next != amount) {
                                    previewJob?.cancel()
                                    previewReady = false
                                    amount = next
                                }
                            }
                        },
                        onAdjustmentFinished = { requestPreview() },
                        onColor = { index ->
                            tint = FilterAdjustments.tint(colors[index])
                            requestPreview()
                        },
                        onCancel = dialog::dismiss,
                        onApply = {
                            if (previewReady && dialog.isShowing) {
                                // The guard blocks applying a failed or unfinished preview and a
                                // second Apply after dismissal; the model is given all three
                                // values before execute reads them.
                                model.setVideoFilterType(filters[selected].filterType)
                                model.setVideoFilterValue(amount)
                                model.setVideoFilterColor(tint)
                                // This is set before dismiss so that the dismiss listener sees it
                                // and does not call onClose.
                                applying = true
                                dialog.dismiss()
                                model.execute(FFmpegTypeAction.FILTER)
                            }
                        },
                        selectedMark = {},
                    )
                }
            }
        }

        dialog.setContentView(content)
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The listener cancels both jobs so that no FFmpeg work or state update outlives the
        // sheet, then releases the preview and thumbnail bitmaps.
        dialog.setOnDismissListener {
            previewJob?.cancel()
            thumbnailJob?.cancel()
            content.disposeComposition()
            previewImage = null
            thumbnails.clear()
            if (!applying) onClose()
        }
        dialog.show()
        // This renders the first preview, for index 0, with the initial amount and tint.
        requestPreview()
        thumbnailJob = activity.lifecycleScope.launch {
            // The source frame goes in the cache directory, and the finally block deletes it
            // whether the job succeeds, fails or is cancelled.
            val frame = File.createTempFile("video-filter-source-", ".png", activity.cacheDir)
            try {
                val captured = withContext(Dispatchers.IO) {
                    extractFrame(frame, position, model)
                }
                if (captured) {
                    filters.forEach { filter ->
                        ensureActive()
                        withContext(Dispatchers.IO) {
                            renderThumb(activity, frame, filter)
                        }?.let { thumbnails[filter.filterType] = it }
                    }
                }
            } finally {
                frame.delete()
            }
        }
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled;
     * for example, a"b becomes "a\"b" including the surrounding quotes.
     */
    private fun quote(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private suspend fun extractFrame(
        frame: File,
        frameMs: Long,
        model: EditVideoViewModel,
    ): Boolean = DecoderResources.decode(3) {
        val image = "scale=160:160:force_original_aspect_ratio=decrease"
        // The seek time is milliseconds converted to seconds after clamping negatives to 0; for
        // example, 1500 becomes 1.5, and the frame is scaled to fit inside 160 by 160 with its
        // aspect ratio kept.
        val command = "-ss ${frameMs.coerceAtLeast(0L) / 1_000.0} -i ${quote(model.filterInputPath())} -frames:v 1 -vf $image -update 1 -y ${quote(frame.path)}"
        ReturnCode.isSuccess(FFmpegKit.execute(command).returnCode)
    }

    private suspend fun renderThumb(
        activity: AppCompatActivity,
        frame: File,
        filter: Filter,
    ): ImageBitmap? {
        val result = File.createTempFile("video-filter-thumb-", ".png", activity.cacheDir)
        return try {
            // The graph is built from the filter type alone, without the current amount or tint,
            // so the thumbnails do not change when the user adjusts the filter.
            val command = "-i ${quote(frame.path)} -frames:v 1 -vf ${quote(VideoFilters.graph(filter.filterType))} -update 1 -y ${quote(result.path)}"
            val session = DecoderResources.decode(3) { FFmpegKit.execute(command) }
            if (ReturnCode.isSuccess(session.returnCode)) {
                // decodeFile returns null for a missing or unreadable output, and that null means
                // no thumbnail.
                BitmapFactory.decodeFile(result.path)?.asImageBitmap()
            } else {
                null
            }
        } finally {
            result.delete()
        }
    }

    private suspend fun renderPreview(
        activity: AppCompatActivity,
        type: FilterType,
        value: Float,
        color: Int,
        frameMs: Long,
        model: EditVideoViewModel,
    ): ImageBitmap? {
        val result = File.createTempFile("video-filter-", ".png", activity.cacheDir)
        return try {
            val graph = VideoFilters.graph(type, value, color)
            // Scaling to fit within 320 by 320 runs before the filter graph, so the filter works
            // on the small frame rather than the full-resolution one.
            val scaled = "scale=320:320:force_original_aspect_ratio=decrease,$graph"
            val command = "-ss ${frameMs.coerceAtLeast(0L) / 1_000.0} -i ${quote(model.filterInputPath())} -frames:v 1"
                .plus(" -vf ${quote(scaled)} -update 1 -y ${quote(result.path)}")
            // This bridges the asynchronous FFmpeg session into the coroutine: the completion
            // callback resumes only while the coroutine is active and otherwise deletes the
            // output, and cancelling the coroutine cancels the session by its id.
            val success = suspendCancellableCoroutine<Boolean> { continuation ->
                val session = FFmpegKit.executeAsync(
                    command,
                    { if (continuation.isActive) continuation.resume(ReturnCode.isSuccess(it.returnCode)) else result.delete() },
                    {},
                    {},
                    EditorExecution.decoderExecutor { continuation.isActive },
                )
                continuation.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
            }
            if (success) {
                BitmapFactory.decodeFile(result.path)?.asImageBitmap()
            } else {
                null
            }
        } finally {
            // The bitmap has already been decoded into memory at this point, so deleting the file
            // here is always after use.
            result.delete()
        }
    }
}
