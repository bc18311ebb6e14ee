/*
 * Builds the top bars of the media and composition editors in Compose: icon buttons for close,
 * undo and redo, a text save or export action, a speed stepper, and a composition header whose
 * centered button group is sized from the measured width. Every control goes through
 * CompactIconAction with a 48dp-tall touch area, and disabled controls dim their content to 38%
 * white alpha. BoxWithConstraints measures the available width, and the result picks smaller
 * widths and padding below a threshold. Slot content in the media header receives the same compact
 * flag, so it can size itself to match.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.CompactIconAction

@Composable
fun MediaEditorHeader(
    closeLabel: String,
    undoLabel: String,
    redoLabel: String,
    saveLabel: String,
    closeIcon: Painter,
    undoIcon: Painter,
    redoIcon: Painter,
    canUndo: Boolean,
    canRedo: Boolean,
    canSave: Boolean,
    onClose: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onSave: () -> Unit,
    canClose: Boolean = true,
    height: Dp = 52.dp,
    afterHistory: @Composable (Boolean) -> Unit = {},
    beforeSave: @Composable (Boolean) -> Unit = {},
    saveWidth: Dp? = null,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Below 384dp the bar tightens: icon actions are 36dp wide instead of 40dp, horizontal
        // padding is 8dp instead of 16dp, and the default save width is 56dp instead of 64dp.
        val compact = maxWidth < 384.dp
        val actionWidth =
            if (compact) {
                36.dp
            } else {
                40.dp
            }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(height)
                    .padding(horizontal = if (compact) 8.dp else 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MediaEditorHeaderIcon(
                closeLabel,
                closeIcon,
                canClose,
                onClose,
                actionWidth,
            )
            MediaEditorHeaderIcon(
                undoLabel,
                undoIcon,
                canUndo,
                onUndo,
                actionWidth,
            )
            MediaEditorHeaderIcon(
                redoLabel,
                redoIcon,
                canRedo,
                onRedo,
                actionWidth,
            )

            // afterHistory sits right after redo. The weighted Spacer then takes all leftover
            // width, which pushes beforeSave and the save action to the trailing edge.
            afterHistory(compact)
            Spacer(Modifier.weight(1f))
            beforeSave(compact)
            // The same string is used as both the label and the visible text. A non-null saveWidth
            // always wins over the compact-based default.
            MediaEditorHeaderTextAction(
                label = saveLabel,
                text = saveLabel,
                width =
                    saveWidth
                        ?: if (compact) {
                            56.dp
                        } else {
                            64.dp
                        },
                enabled = canSave,
                action = onSave,
            )
        }
    }
}

/**
 * Text-only counterpart of MediaEditorHeaderIcon. The label is handed to CompactIconAction, while
 * the BasicText has its semantics cleared, so the visible text adds no semantics node of its own.
 */
@Composable
internal fun MediaEditorHeaderTextAction(
    label: String,
    text: String,
    width: Dp,
    enabled: Boolean,
    action: () -> Unit,
) {
    CompactIconAction(
        label,
        action,
        Modifier
            .width(width)
            .height(48.dp),
        enabled,
    ) {
        BasicText(
            text,
            style =
                TextStyle(
                    color = Color.White.copy(alpha = if (enabled) 1f else 0.38f),
                    fontSize = 14.sp,
                ),
            maxLines = 1,
            modifier = Modifier.clearAndSetSemantics {},
        )
    }
}

/**
 * A minus/plus stepper around a fixed-width value text, which carries description as its
 * contentDescription. The caller decides when stepping is allowed through canDecrease and
 * canIncrease.
 */
@Composable
fun MediaEditorSpeedControls(
    value: String,
    description: String,
    decreaseLabel: String,
    increaseLabel: String,
    minusIcon: Painter,
    plusIcon: Painter,
    canDecrease: Boolean,
    canIncrease: Boolean,
    compact: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // Total width is fixed whatever the value length: compact gives 28+40+28 = 96dp, otherwise
    // 32+48+32 = 112dp. A longer value is cut to one line rather than widening the row.
    val stepWidth =
        if (compact) {
            28.dp
        } else {
            32.dp
        }
    Row(verticalAlignment = Alignment.CenterVertically) {
        MediaEditorHeaderIcon(
            decreaseLabel,
            minusIcon,
            canDecrease,
            onDecrease,
            stepWidth,
        )
        BasicText(
            text = value,
            style =
                TextStyle(
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
            maxLines = 1,
            modifier =
                Modifier
                    .width(
                        if (compact) {
                            40.dp
                        } else {
                            48.dp
                        },
                    )
                    .semantics { contentDescription = description },
        )
        MediaEditorHeaderIcon(
            increaseLabel,
            plusIcon,
            canIncrease,
            onIncrease,
            stepWidth,
        )
    }
}

/**
 * Shared icon button. The icon itself has no contentDescription because the label goes to
 * CompactIconAction. A 24dp image sits in a 48dp-tall box whose width is set by the caller.
 */
@Composable
private fun MediaEditorHeaderIcon(
    label: String,
    icon: Painter,
    enabled: Boolean,
    action: () -> Unit,
    width: Dp,
) {
    CompactIconAction(
        label,
        action,
        Modifier
            .width(width)
            .height(48.dp),
        enabled,
    ) {
        Image(
            painter = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(Color.White.copy(alpha = if (enabled) 1f else 0.38f)),
        )
    }
}

@Composable
fun CompositionEditorHeader(
    state: CompositionHeaderState,
    closeIcon: Painter,
    undoIcon: Painter,
    redoIcon: Painter,
    onClose: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onOrientation: () -> Unit,
    onPreview: () -> Unit,
    onLayout: () -> Unit,
    onExport: () -> Unit,
) {
    // The column is 52dp tall, or 100dp when the Layout button row below the bar is shown.
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        BoxWithConstraints(Modifier.fillMaxWidth().height(52.dp)) {
            // While busy, every control in this header is disabled, including close.
            val enabled = !state.busy
            val secondary = maxWidth < 300.dp
            val gap = if (secondary) 28.dp else 32.dp
            val exportWidth = if (secondary) 52.dp else 72.dp
            // The center group gets whatever remains after the three leading icons and the export
            // button, capped at 208dp. For example, at 360dp: gap is 32, export is 72, and center
            // is 360-96-72 = 192.
            val centerWidth =
                (maxWidth - gap * 3 - exportWidth).coerceIn(0.dp, 208.dp)
            // Continuing the 360dp example: edgeGap = (360-192)/2 = 84, so centerOffset = 96-84 =
            // 12dp. The group then spans 96dp to 288dp, touching the icons on one side and the
            // 72dp export button on the other. At 280dp the same math gives an offset of 16dp.
            val edgeGap = (maxWidth - centerWidth) / 2
            // Push the centered group right so it never overlaps the three leading icons.
            val centerOffset = (gap * 3 - edgeGap).coerceAtLeast(0.dp)

            Row(Modifier.align(Alignment.CenterStart), verticalAlignment = Alignment.Top) {
                MediaEditorHeaderIcon("Close editor", closeIcon, enabled, onClose, gap)
                MediaEditorHeaderIcon("Undo", undoIcon, enabled && state.canUndo, onUndo, gap)
                MediaEditorHeaderIcon("Redo", redoIcon, enabled && state.canRedo, onRedo, gap)
            }
            Row(
                Modifier.align(Alignment.Center).offset(centerOffset).width(centerWidth),
                verticalAlignment = Alignment.Top,
            ) {
                // The orientation button shows state.orientation as both its label and its text. A
                // long press on it runs onLayout, which also backs the separate Layout button.
                CompositionHeaderButton(
                    state.orientation,
                    state.orientation,
                    enabled,
                    onOrientation,
                    Modifier.weight(1f),
                    onLayout,
                )
                // The spoken label only toggles between "Stop preview" and "Preview", while the
                // visible text has three cases. preview is checked first, so "Pause" shows even
                // when overlay is set.
                CompositionHeaderButton(
                    if (state.preview) "Stop preview" else "Preview",
                    when {
                        state.preview -> "Pause"
                        state.overlay -> "Play PiP"
                        else -> "Play Collage"
                    },
                    enabled,
                    onPreview,
                    Modifier.weight(1f),
                )
            }
            // The export button is pinned to the trailing edge with the width computed above, and
            // reads "Save" in overlay mode and "Done" otherwise.
            CompositionHeaderButton(
                if (state.overlay) "Save" else "Done",
                if (state.overlay) "Save" else "Done",
                enabled,
                onExport,
                Modifier.align(Alignment.CenterEnd).width(exportWidth),
                displaySize = 14.sp,
            )
        }
        // The Layout button appears only when overlay is false, centered under the bar. It uses
        // the same busy rule as the other controls.
        if (!state.overlay) {
            CompositionHeaderButton(
                "Layout",
                "Layout",
                !state.busy,
                onLayout,
                Modifier.align(Alignment.CenterHorizontally).width(96.dp),
                displaySize = 14.sp,
            )
        }
    }
}

/**
 * Bordered pill button. The border is 48% white when enabled and 24% when disabled. There is 2dp
 * of outer padding outside the rounded border and 6×9dp of inner padding inside it. The text's
 * semantics are cleared, so the label passed to CompactIconAction is the only description. Long
 * text is ellipsized on a single line.
 */
@Composable
private fun CompositionHeaderButton(
    label: String,
    text: String,
    enabled: Boolean,
    action: () -> Unit,
    modifier: Modifier,
    onLongClick: (() -> Unit)? = null,
    displaySize: TextUnit = 12.sp,
) {
    val border = Color.White.copy(alpha = if (enabled) .48f else .24f)
    CompactIconAction(
        label,
        action,
        modifier.height(48.dp),
        enabled,
        onLongClick = onLongClick,
    ) {
        BasicText(
            text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(Color.White.copy(alpha = if (enabled) 1f else .38f), displaySize),
            modifier =
                Modifier.padding(horizontal = 2.dp)
                    .border(1.dp, border, RoundedCornerShape(20.dp))
                    .padding(horizontal = 6.dp, vertical = 9.dp)
                    .clearAndSetSemantics {},
        )
    }
}
