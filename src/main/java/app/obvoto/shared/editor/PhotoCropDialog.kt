/*
 * Crop-editing dialogs for photos and video, built from a ratio chip row, a play/adjust toggle and
 * a drag-driven overlay. PhotoCropDialog holds the working crop, the selected ratio and the
 * playing flag, passes the crop into CropOverlay and takes back each edited crop through its
 * callback. Crop edges are fractions of the preview box (0 to 1), so the overlay multiplies them
 * by canvas size to draw and divides pointer positions and drags by it to edit. The crop reaches
 * the caller only when Apply is pressed.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Horizontally scrolling row of filter chips for crop aspect ratios. */
@Composable
fun EditorCropRatios(
    choices: List<CropRatio>,
    selected: CropRatio,
    onSelect: (CropRatio) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A chip shows as selected when its ratio equals the selected one by ==, so at most one is
        // highlighted unless the list holds duplicates.
        choices.forEach { ratio ->
            FilterChip(
                selected = ratio == selected,
                onClick = { onSelect(ratio) },
                label = { Text(ratio.title) },
            )
        }
    }
}

/** Compact preview toggle shown inside photo/video crop dialogs. */
@Composable
fun EditorCropPlaybackButton(
    playing: Boolean,
    onToggle: () -> Unit,
    playLabel: String = "Play crop",
    adjustLabel: String = "Adjust crop",
) {
    OutlinedButton(onClick = onToggle) {
        // The label names the mode the button switches to, not the current one.
        Text(if (playing) adjustLabel else playLabel)
    }
}

/**
 * Interactive crop dialog. The caller supplies the base image/video preview; photo and video dialogs
 * share ratio selection, preview chrome, and crop-rectangle editing.
 */
@Composable
fun PhotoCropDialog(
    imageAspect: Float,
    initial: PhotoCrop,
    onDismiss: () -> Unit,
    onApply: (PhotoCrop) -> Unit,
    onAdvanced: (() -> Unit)? = null,
    video: Boolean = false,
    initialRatio: CropRatio = CropRatio.Free,
    playPreview: (@Composable (PhotoCrop, Modifier) -> Unit)? = null,
    image: @Composable (Modifier) -> Unit,
) {
    // Keyed on initial, so a new initial crop discards in-progress edits, the chosen ratio and
    // playing mode together.
    var crop by remember(initial) { mutableStateOf(initial) }
    var ratio by remember(initial) { mutableStateOf(initialRatio) }
    var playing by remember(initial) { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.extraLarge) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(if (video) "Crop video" else "Crop photo", style = MaterialTheme.typography.titleLarge)
                BoxWithConstraints(
                    Modifier.fillMaxWidth().height(240.dp).background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // While playing, the box takes the cropped region's shape: a crop 0.5 wide and
                    // 1.0 tall on an image of aspect 2.0 gives 0.5 * 2.0 / 1.0 = 1.0, a square.
                    val previewAspect = if (playing) crop.width * imageAspect / crop.height else imageAspect
                    // Fits the aspect inside the 240dp-high area: with 300dp available width and
                    // aspect 1.0, width is min(300, 240) = 240dp, giving a 240x240 box.
                    val width = minOf(maxWidth, maxHeight * previewAspect)
                    Box(Modifier.size(width, width / previewAspect), contentAlignment = Alignment.TopStart) {
                        // playing can only become true through the toggle, which is shown only
                        // when playPreview is non-null, so the fallback covers the image path.
                        if (playing && playPreview != null) playPreview(crop, Modifier.fillMaxSize()) else {
                            image(Modifier.fillMaxSize())
                            // A chosen ratio is divided by imageAspect to express it in the
                            // overlay's normalized units, e.g. 1.0 on an image of aspect 2.0
                            // becomes 0.5.
                            CropOverlay(
                                crop = crop,
                                modifier = Modifier.matchParentSize(),
                                ratio = ratio.ratio?.let { it / imageAspect },
                            ) { crop = it }
                        }
                    }
                }

                if (playPreview != null) {
                    EditorCropPlaybackButton(playing, onToggle = { playing = !playing })
                }

                if (!playing) {
                    val ratios = if (video) CropRatio.video else CropRatio.photo
                    // Picking an option with a non-null ratio replaces the crop with
                    // PhotoCrop.centered for that ratio; an option with a null ratio keeps the
                    // current rectangle and only frees the resize.
                    EditorCropRatios(ratios, ratio, onSelect = { option ->
                        ratio = option
                        option.ratio?.let { crop = PhotoCrop.centered(it, imageAspect) }
                    })

                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Reset restores both the full-frame crop and the free ratio, so
                        // corner-only resizing is lifted as well.
                        TextButton(onClick = { crop = PhotoCrop.Full; ratio = CropRatio.Free }) { Text("Reset") }
                        if (onAdvanced != null) TextButton(onClick = onAdvanced) { Text("Advanced") }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    // Apply only reports the crop; it does not call onDismiss itself.
                    Button(onClick = { onApply(crop) }) { Text("Apply") }
                }
            }
        }
    }
}

/** Dim the cropped-away parts and optionally draw/drag a resizable crop rectangle. */
@Composable
fun CropOverlay(
    crop: PhotoCrop,
    modifier: Modifier = Modifier,
    ratio: Float? = null,
    onCrop: ((PhotoCrop) -> Unit)? = null,
) {
    // pointerInput below restarts only when ratio changes, so these updated-state holders let the
    // running gesture read the newest crop and callback instead of the ones captured at first
    // composition.
    val latestCrop by rememberUpdatedState(crop)
    val latestOnCrop by rememberUpdatedState(onCrop)
    val gestureModifier = if (onCrop == null) Modifier
    else Modifier.pointerInput(ratio) {
        // Gesture state lives for one pointerInput session; horizontal and vertical hold -1, 0 or
        // 1 for which edge moves, and moving marks a whole-rectangle drag.
        var initial = PhotoCrop.Full
        var horizontal = 0
        var vertical = 0
        var moving = false
        // The drag-start hit test uses a 24dp touch tolerance. Example: canvas 300px at density 1
        // gives nx = 0.08; with edges at 0.2 and 0.8, a touch at x = 0.25 is near an edge and left
        // of the 0.5 midpoint, so horizontal = -1. If y lies inside but not near top or bottom,
        // vertical stays 0 and only the left edge drags. A fixed ratio clears that edge grab, and
        // moving is already false, so the drag leaves the crop unchanged.
        detectDragGestures(
            onDragStart = { point ->
                initial = latestCrop
                val x = point.x / size.width
                val y = point.y / size.height
                val nx = 24.dp.toPx() / size.width
                val ny = 24.dp.toPx() / size.height
                val nearX = min(abs(x - initial.left), abs(x - initial.right)) <= nx
                val nearY = min(abs(y - initial.top), abs(y - initial.bottom)) <= ny
                val inX = x in initial.left..initial.right
                val inY = y in initial.top..initial.bottom
                moving = !nearX && !nearY && inX && inY
                horizontal = if (nearX && (nearY || inY)) {
                    // When the crop is narrower than twice the tolerance, a touch can be near both
                    // sides; the midpoint picks the closer one.
                    if (x <= (initial.left + initial.right) / 2f) -1 else 1
                } else 0
                vertical = if (nearY && (nearX || inX)) {
                    if (y <= (initial.top + initial.bottom) / 2f) -1 else 1
                } else 0
                // A fixed ratio can only be resized from the corners.
                if (ratio != null && (horizontal == 0 || vertical == 0)) {
                    horizontal = 0
                    vertical = 0
                }
            },
            onDrag = { change, drag ->
                val dx = drag.x / size.width
                val dy = drag.y / size.height
                val next = when {
                    // Each drag delta is applied to the last emitted crop, because initial is
                    // replaced below, so successive deltas accumulate.
                    moving -> initial.move(dx, dy)
                    horizontal != 0 || vertical != 0 -> initial.resize(horizontal, vertical, dx, dy, ratio)
                    else -> initial
                }
                if (next != initial) {
                    // The event is consumed only when the crop actually changed, so drags that hit
                    // nothing stay available to other handlers.
                    change.consume()
                    initial = next
                    latestOnCrop?.invoke(next)
                }
            },
        )
    }
    // The canvas fills the preview box, so size here matches the normalized units used by the
    // gesture code.
    Canvas(modifier = modifier.then(gestureModifier)) {
        val left = crop.left * size.width
        val top = crop.top * size.height
        val right = crop.right * size.width
        val bottom = crop.bottom * size.height
        val width = right - left
        val height = bottom - top
        val shade = Color.Black.copy(alpha = 0.65f)
        // The top and bottom bands span the full width, and the side bands cover only the rows
        // between them, so no area is dimmed twice.
        drawRect(shade, Offset.Zero, Size(size.width, top))
        drawRect(shade, Offset(0f, bottom), Size(size.width, size.height - bottom))
        drawRect(shade, Offset(0f, top), Size(left, height))
        drawRect(shade, Offset(right, top), Size(size.width - right, height))
        // Without onCrop the overlay is display-only: dimming is drawn but no frame, grid or
        // handles.
        if (onCrop == null) return@Canvas
        drawRect(Color.White, Offset(left, top), Size(width, height), style = Stroke(1.dp.toPx()))
        // Rule-of-thirds guides at 1/3 and 2/3 of the crop's width and height.
        listOf(1f / 3f, 2f / 3f).forEach { fraction ->
            val x = left + width * fraction
            val y = top + height * fraction
            drawLine(Color.White.copy(alpha = 0.5f), Offset(x, top), Offset(x, bottom))
            drawLine(Color.White.copy(alpha = 0.5f), Offset(left, y), Offset(right, y))
        }
        // max() keeps each coerceIn range valid when the canvas is smaller than two handle radii,
        // since coerceIn throws if its minimum exceeds its maximum.
        val handleRadius = 4.dp.toPx()
        // Keep the resize affordances visible when the crop reaches the canvas edge.
        listOf(left, right).forEach { x ->
            listOf(top, bottom).forEach { y ->
                drawCircle(
                    Color.White,
                    handleRadius,
                    Offset(
                        x.coerceIn(handleRadius, max(handleRadius, size.width - handleRadius)),
                        y.coerceIn(handleRadius, max(handleRadius, size.height - handleRadius)),
                    ),
                )
            }
        }
    }
}
