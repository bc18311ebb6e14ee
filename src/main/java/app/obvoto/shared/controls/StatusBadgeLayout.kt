package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/**
 * Overlays the selection and status badges at the start and the storage
 * badge at the end. When selection is visible, the status badge follows it
 * after a fixed 2dp gap; otherwise it sits at [statusStart]. All badge widths
 * and heights are scaled by the factor from [statusBadgeScale].
 */
@Composable
fun StatusBadgeLayout(
    selecting: Boolean,
    hasStatus: Boolean,
    modifier: Modifier = Modifier,
    selectionSize: DpSize? = null,
    statusSize: DpSize? = null,
    storageSize: DpSize? = null,
    selectionStart: Dp = 6.dp,
    statusStart: Dp = 6.dp,
    storageEnd: Dp = 6.dp,
    selectionTop: Dp = 6.dp,
    statusTop: Dp = 6.dp,
    storageTop: Dp = 6.dp,
    selection: @Composable () -> Unit,
    status: @Composable () -> Unit,
    storage: @Composable () -> Unit,
) {
    // Every constructor argument is also a remember key, so a change to any one builds a new
    // policy; a value left out of the keys would keep measuring with its old value.
    val policy = remember(
        selectionSize, statusSize, storageSize, selectionStart, storageEnd,
        selectionTop, statusTop, storageTop, selecting, hasStatus, statusStart,
    ) { StatusBadgeMeasurePolicy(selectionSize, statusSize, storageSize, selectionStart, storageEnd, selectionTop, statusTop, storageTop, selecting, hasStatus, statusStart) }
    // All three boxes are always emitted, even when selection or status is hidden, because the
    // policy reads children by position: 0 selection, 1 status, 2 storage.
    Layout(
        modifier = modifier.fillMaxWidth(),
        content = {
            Box(contentAlignment = Alignment.TopStart) { if (selecting) selection() }
            Box(contentAlignment = Alignment.TopStart) { if (hasStatus) status() }
            Box(contentAlignment = Alignment.TopStart) { storage() }
        },
        measurePolicy = policy,
    )
}
