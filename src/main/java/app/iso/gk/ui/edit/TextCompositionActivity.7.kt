package app.iso.gk.ui.edit

import android.widget.Toast
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.input.KeyboardType
import androidx.media3.exoplayer.ExoPlayer
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.showSharedDialog
import app.iso.gk.utils.ColorListener
import app.obvoto.shared.controls.PreciseTimeControls
import app.obvoto.shared.controls.TextEntryDialog
import app.obvoto.shared.editor.TrimTimeStep
import app.obvoto.shared.screens.TextCompositionTiming
import app.obvoto.shared.screens.TextTimingBoundary
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.math.roundToLong

/**
 * Clip bounds are nullable: a null clipStart means 0 and a null clipEnd means duration. Every
 * setter keeps start strictly below end.
 */
class TextCompositionActivity : ThemedActivity(), ColorListener {
    private var otherSignature: List<EditState>? = null
    private var duration: Long = 0L
    private val timingUi = mutableStateOf(TextCompositionTiming(true, false))
    private var player: ExoPlayer? = null
    private var video = false
    private var ready = false
    private var processing = false
    private var position = 0L
    private var clipStart: Long? = null
    private var clipEnd: Long? = null
    private var timingDragging = false

    private fun seekPreview(milliseconds: Long) {
        position = milliseconds.coerceIn(0L, duration)
        player?.seekTo(position)
        refreshText()
    }

    private fun capture(start: Boolean) {
        if (!ready) return
        pause()
        val time = position.coerceIn(0L, duration)
        if (start) {
            // The start must stay strictly before the current end, or before duration when no end
            // is set. Otherwise the capture is rejected and the old value is kept.
            if (time >= (clipEnd ?: duration)) {
                invalid()
                return
            }
            clipStart = time
        } else {
            // The end must land strictly after the current start, or after 0 when no start is set.
            if (time <= (clipStart ?: 0L)) {
                invalid()
                return
            }
            clipEnd = time
        }
        // For a still photo, setting either boundary switches timed mode on.
        if (!video) setTimedChecked(true)
        rebuild()
    }

    private fun adjustTimingRange(
        boundary: TextTimingBoundary,
        milliseconds: Long,
    ) {
        if (!ready || processing) return
        // Marks a drag in progress so finishTimingAdjustment rebuilds only once when the drag
        // ends.
        timingDragging = true
        pause()
        val time =
            when (boundary) {
                TextTimingBoundary.START -> {
                    // The upper limit of end - 1 leaves at least 1 ms of visible text. With
                    // duration 5000 and no end, the start stays within 0..4999.
                    val value = milliseconds.coerceIn(0L, (clipEnd ?: duration) - 1L)
                    clipStart = value
                    value
                }
                TextTimingBoundary.END -> {
                    val value = milliseconds.coerceIn((clipStart ?: 0L) + 1L, duration)
                    clipEnd = value
                    value
                }
            }
        if (!video) setTimedChecked(true)
        rebuild()
        // Seeking after rebuild keeps the preview on the boundary being dragged.
        seekPreview(time)
    }

    private fun finishTimingAdjustment() {
        // Repeated calls, or calls without a drag, do nothing.
        if (!timingDragging) return
        timingDragging = false
        rebuild()
    }

    private fun invalid() {
        Toast
            .makeText(
                this,
                "Text must disappear after it appears",
                Toast.LENGTH_SHORT,
            ).show()
    }

    private fun timeSheet(start: Boolean) {
        pause()
        val sheet = BottomSheetDialog(this)
        val content =
            ComposeView(this).apply {
                setViewCompositionStrategy(
                    ViewCompositionStrategy
                        .DisposeOnDetachedFromWindowOrReleasedFromPool,
                )
                // Reads timingUi so the label recomposes as the boundary changes.
                setContent {
                    val milliseconds =
                        if (start) {
                            timingUi.value.startMillis
                        } else {
                            timingUi.value.endMillis
                        }
                    SharedAndroidTheme(this) {
                        PreciseTimeControls(
                            text = TrimTimeStep.label(milliseconds),
                            style = MaterialTheme.typography.bodyMedium,
                            softer = "Subtract half a second",
                            faster = "Add half a second",
                            reduceEnabled = true,
                            increaseEnabled = true,
                            done = getString(R.string.done),
                            onStep = { increase ->
                                timeSheetChange(start, this@TextCompositionActivity, increase)
                            },
                            onDone = {
                                sheet.dismiss()
                            },
                            onReset = {
                                if (start) clipStart = null else clipEnd = null
                                timeSheetUpdate(this@TextCompositionActivity, start)
                            },
                        )
                    }
                }
            }
        sheet.setContentView(content)
        // Seeks the preview to the boundary being edited before the sheet appears.
        timeSheetUpdate(this, start)
        sheet.show()
    }

    private fun timeSheetValue(
        start: Boolean,
        activity: TextCompositionActivity,
    ): Long =
        if (start) {
            activity.clipStart ?: 0L
        } else {
            activity.clipEnd ?: activity.duration
        }

    private fun timeSheetBounds(
        start: Boolean,
        activity: TextCompositionActivity,
    ): Pair<Long, Long> =
        if (start) {
            // These match the limits used by dragging: start in 0..end-1 and end in
            // start+1..duration.
            0L to ((activity.clipEnd ?: activity.duration) - 1L)
        } else {
            ((activity.clipStart ?: 0L) + 1L) to activity.duration
        }

    private fun timeSheetUpdate(
        activity: TextCompositionActivity,
        start: Boolean,
    ) {
        activity.rebuild()
        activity.seekPreview(timeSheetValue(start, activity))
    }

    private fun timeSheetChange(
        start: Boolean,
        activity: TextCompositionActivity,
        increase: Boolean,
    ) {
        val (minimum, maximum) = timeSheetBounds(start, activity)
        val value = TrimTimeStep.next(timeSheetValue(start, activity), increase, minimum, maximum)
        if (start) {
            activity.clipStart = value
        } else {
            activity.clipEnd = value
        }
        if (!activity.video) activity.setTimedChecked(true)
        timeSheetUpdate(activity, start)
    }

    private fun durationDialog() {
        // For example, 2500 ms opens as "2.5".
        val initialSeconds = (duration / 1000.0).toString()
        showSharedDialog(
            this,
            this,
            "text-photo-video-duration",
        ) { close ->
            var errorState by rememberSaveable {
                mutableStateOf<String?>(
                    null,
                )
            }
            TextEntryDialog(
                title = "Photo video duration · seconds",
                initialText = initialSeconds,
                onDismiss = { close() },
                onConfirm = { value ->
                    val seconds = value.toDoubleOrNull()
                    if (seconds == null || seconds !in 0.5..3_600.0) {
                        // The input is kept open with an error instead of clamping an out-of-range
                        // value.
                        errorState = "Choose 0.5–3600 seconds"
                    } else if (close()) {
                        // For example, 2.5 s becomes 2500 ms.
                        duration = (seconds * 1_000.0).roundToLong()
                        otherSignature = null
                        // Clamping to the new duration preserves start < end. Shortening to 1000
                        // turns start 800 and end 3000 into 800 and 1000. Start 1500 would become
                        // 999.
                        clipStart = clipStart?.coerceAtMost(duration - 1)
                        clipEnd = clipEnd?.coerceAtMost(duration)
                        position = position.coerceAtMost(duration)
                        rebuild()
                    }
                },
                label = "Seconds",
                confirmLabel = getString(R.string.done),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                error = errorState,
                onTextChange = { errorState = null },
                dismissLabel = getString(android.R.string.cancel),
            )
        }
    }

    private class EditState(
        val item: TextItem,
        val origin: Point?,
    )
}
