/*
 * Shows a playback-position slider that keeps the dragged value locally and reports it through
 * onSeek only when the drag ends. Each step of the drag goes to onPreview, and null goes to
 * onPreview when the drag or the item ends.
 */
package app.obvoto.shared.controls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun MusicPlaybackSeek(
    itemKey: String,
    position: Double,
    duration: Double,
    onSeek: (Double) -> Unit,
    modifier: Modifier = Modifier,
    onPreview: (Double?) -> Unit = {},
) {
    // Position being dragged to; committed through onSeek when the drag ends.
    var pendingSeconds by remember(itemKey) { mutableStateOf<Double?>(null) }
    val previewCallback by rememberUpdatedState(onPreview)
    // When itemKey changes or the control leaves composition, onPreview gets null so a preview
    // never outlives its item. rememberUpdatedState makes this call the latest lambda.
    DisposableEffect(itemKey) { onDispose { previewCallback(null) } }
    // A NaN, infinite, zero or negative duration becomes 0, which disables the slider; the range
    // below still becomes 0..1 because a 0..0 range would be empty.
    val maxSeconds = if (duration.isFinite() && duration > 0.0) duration else 0.0
    // For example, a position of 250 with a duration of 200 shows as 200, and a NaN position shows
    // as 0.
    val currentValue = (pendingSeconds ?: position).let { seconds ->
        if (seconds.isFinite()) seconds.coerceIn(0.0, maxSeconds) else 0.0
    }
    SettingsSlider(
        label = "Playback position",
        value = currentValue.toFloat(),
        onChange = {
            pendingSeconds = it.toDouble()
            onPreview(pendingSeconds)
        },
        modifier = modifier,
        range = 0f..maxSeconds.toFloat().coerceAtLeast(1f),
        enabled = maxSeconds > 0,
        onValueChangeFinished = {
            pendingSeconds?.let { onSeek(it.coerceIn(0.0, maxSeconds)) }
            pendingSeconds = null
            onPreview(null)
        },
    )
}
