package app.obvoto.shared.controls

import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Progress fraction of an operation, clamped to [0, 1]: 1 when complete, byte-weighted
 * when total bytes are known, otherwise count-based. Returns null when nothing is known,
 * in which case the UI renders an indeterminate bar.
 */
fun operationProgressFraction(
    completedFiles: Int,
    totalFiles: Int,
    completedBytes: Long = 0L,
    totalBytes: Long? = null,
    complete: Boolean = false,
): Double? = when {
    // complete wins over counts; the trailing coerceIn caps overshoot, so 5 of 4 files gives 1.0.
    complete -> 1.0
    // A positive byte total beats counts: 512 of 2048 bytes gives 0.25 even with 3 of 4 files
    // done.
    totalBytes != null && totalBytes > 0L -> completedBytes.toDouble() / totalBytes.toDouble()
    totalFiles > 0 -> completedFiles.toDouble() / totalFiles.toDouble()
    else -> null
}?.coerceIn(0.0, 1.0)

@Composable
fun OperationProgressBar(
    fraction: Float?,
    modifier: Modifier = Modifier,
    color: Color = ProgressIndicatorDefaults.linearColor,
    trackColor: Color = ProgressIndicatorDefaults.linearTrackColor,
) {
    // NaN or infinite counts as unknown, giving the indeterminate bar; 1.3 is clamped to 1.
    val known = fraction?.takeIf(Float::isFinite)?.coerceIn(0f, 1f)
    if (known == null) {
        LinearProgressIndicator(modifier = modifier, color = color, trackColor = trackColor)
    } else {
        val getKnown = remember(known) { { known } }
        LinearProgressIndicator(
            progress = getKnown,
            modifier = modifier,
            color = color,
            trackColor = trackColor,
        )
    }
}
