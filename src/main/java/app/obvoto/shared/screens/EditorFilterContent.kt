/*
 * Builds the filter-picking UI for a media editor in Compose. It has two screens: a scrolling
 * video panel with a preview, status text, preset cards, an optional slider, color swatches and
 * Cancel/Apply buttons, and a compact photo drawer with a slider-or-swatches strip above a lazy
 * row of preset cards. Both screens draw each preset with EditorFilterPresetCard and receive the
 * selected index from the caller. Taps and drags leave only as index or value callbacks, so the
 * caller holds all selection and adjustment state and must recompose with new values.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsSlider

/**
 * Draws a fixed 66×112 dp card. The thumbnail fills it, a circular mark appears top-right only
 * when selected, and the label is one ellipsized line on a translucent bottom strip. Merging
 * descendants makes the card a single accessibility node. Its state reads "Selected" or "Not
 * selected", and " · Preview ready" is appended only when previewReady is true, so null and false
 * read the same.
 */
@Composable
internal fun EditorFilterPresetCard(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    thumbnail: @Composable (Modifier) -> Unit,
    selectedMark: @Composable (Modifier) -> Unit,
    previewReady: Boolean? = null,
) {
    Box(
        Modifier.size(66.dp, 112.dp).clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = label
                stateDescription =
                    buildString {
                        append(if (selected) "Selected" else "Not selected")
                        if (previewReady == true) append(" · Preview ready")
                    }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Box stacks children in call order, so the thumbnail is drawn first and the mark and
        // label sit on top of it.
        thumbnail(Modifier.matchParentSize())
        if (selected) {
            Box(
                Modifier.align(Alignment.TopEnd).padding(8.dp).size(22.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape)
                    .border(1.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) { selectedMark(Modifier.size(14.dp)) }
        }
        Text(
            label,
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Color(0x99000000)).padding(4.dp),
            color = Color.White,
            fontSize = 8.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The whole column scrolls vertically so every section stays reachable on short screens. A card is
 * highlighted only when its list index equals selected, so an out-of-range value such as -1
 * highlights none.
 */
@Composable
internal fun VideoFilterContent(
    title: String,
    options: List<EditorFilterOption>,
    selected: Int,
    preview: ImageBitmap?,
    status: String,
    adjustment: EditorFilterAdjustment?,
    colors: List<EditorFilterColor>,
    canApply: Boolean,
    onSelect: (Int) -> Unit,
    onAdjust: (Float) -> Unit,
    onAdjustmentFinished: () -> Unit,
    onColor: (Int) -> Unit,
    onCancel: () -> Unit,
    onApply: () -> Unit,
    selectedMark: @Composable (Modifier) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(
            title,
            style = MaterialTheme.typography.headlineSmall.copy(fontSize = 18.sp),
            modifier = Modifier.semantics { heading() },
        )
        // The box keeps its 160 dp height while preview is null, so the content below does not
        // jump when the bitmap arrives.
        Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
            preview?.let {
                Image(it, "Selected video filter preview", Modifier.matchParentSize(), contentScale = ContentScale.Fit)
            }
        }
        Text(status, style = MaterialTheme.typography.bodySmall)
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            options.forEachIndexed { index, option ->
                EditorFilterPresetCard(
                    label = option.label,
                    selected = selected == index,
                    onClick = remember(onSelect, index) { { onSelect(index) } },
                    previewReady = option.preview != null,
                    thumbnail = { modifier ->
                        option.preview?.let {
                            Image(it, null, modifier, contentScale = ContentScale.Crop)
                        }
                    },
                    selectedMark = selectedMark,
                )
            }
        }
        // Here the value text, slider and swatches can all show together, unlike the photo drawer,
        // which shows either the slider or the swatches.
        adjustment?.let {
            Text(it.formattedValue)
            EditorFilterSlider("Filter adjustment", it.value, it.intervals, onAdjust, onAdjustmentFinished)
        }
        if (colors.isNotEmpty()) EditorFilterColors(colors, onColor)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onCancel, Modifier.weight(1f)) { Text("Cancel") }
            // Cancel is always enabled, while Apply follows canApply.
            Button(onApply, enabled = canApply, modifier = Modifier.weight(1f)) { Text("Apply Edit") }
        }
    }
}

/**
 * Options here are plain labels, and the caller's thumbnail slot draws each card's image from its
 * index. The top strip keeps a fixed 50 dp height whether it holds the slider, the swatches or
 * nothing.
 */
@Composable
internal fun PhotoFilterDrawer(
    options: List<String>,
    selected: Int,
    adjustment: EditorFilterAdjustment?,
    colors: List<EditorFilterColor>,
    adjustmentLabel: String,
    drawerColor: Color,
    onSelect: (Int) -> Unit,
    onAdjust: (Float) -> Unit,
    onAdjustmentFinished: () -> Unit,
    onColor: (Int) -> Unit,
    thumbnail: @Composable (Int, Modifier) -> Unit,
    selectedMark: @Composable (Modifier) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // The slider takes precedence; the color swatches show only without an adjustment.
        Box(Modifier.fillMaxWidth().height(50.dp), contentAlignment = Alignment.BottomCenter) {
            // EditorFilterSlider returns Unit, not null, so the elvis branch runs only when
            // adjustment is null. The trailing else Unit lets the if serve as an expression on the
            // right of ?:.
            adjustment?.let {
                EditorFilterSlider(
                    adjustmentLabel,
                    it.value,
                    it.intervals,
                    onAdjust,
                    onAdjustmentFinished,
                    Modifier.background(drawerColor).semantics { stateDescription = it.formattedValue },
                    Color.White,
                )
            } ?: if (colors.isNotEmpty()) {
                EditorFilterColors(colors, onColor)
            } else Unit
        }
        LazyRow(
            Modifier.fillMaxWidth().height(128.dp).background(drawerColor),
            contentPadding = PaddingValues(6.dp, 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by position, so any remembered item state follows the index, not the
            // label, if options are reordered.
            itemsIndexed(options, key = { index, _ -> index }) { index, option ->
                EditorFilterPresetCard(
                    option,
                    selected == index,
                    remember(onSelect, index) { { onSelect(index) } },
                    { modifier -> thumbnail(index, modifier) },
                    selectedMark,
                )
            }
        }
    }
}

/**
 * Maps an interval count to a 0..intervals range and passes intervals − 1, floored at zero, as the
 * following argument. For example, 4 gives 0f..4f and 3, and 0 gives 0f..0f and 0. The inactive
 * color defaults to onSurface at 24% alpha; the photo drawer passes white.
 */
@Composable
private fun EditorFilterSlider(
    label: String,
    value: Float,
    intervals: Int,
    onAdjust: (Float) -> Unit,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    inactive: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.24f),
) {
    SettingsSlider(
        label,
        value,
        onAdjust,
        modifier,
        0f..intervals.toFloat(),
        (intervals - 1).coerceAtLeast(0),
        inactive = inactive,
        onValueChangeFinished = onFinished,
    )
}

/**
 * Each swatch is a 48 dp touch target around a 20 dp dot. The dot's ring uses the primary color
 * when that color is selected and the outline color otherwise, and tapping reports the swatch's
 * list index through onColor.
 */
@Composable
private fun EditorFilterColors(colors: List<EditorFilterColor>, onColor: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
    ) {
        colors.forEachIndexed { index, color ->
            Box(
                Modifier.size(48.dp).clickable(
                    role = Role.Button,
                    onClick = remember(onColor, index) { { onColor(index) } },
                ).semantics {
                    contentDescription = color.label
                    // The selected flag comes from each EditorFilterColor, so several swatches can
                    // read as selected if the caller marks more than one.
                    stateDescription = if (color.selected) "Selected" else "Not selected"
                },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier.size(20.dp).background(color.color, CircleShape).border(
                        1.dp,
                        if (color.selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                        CircleShape,
                    ),
                )
            }
        }
    }
}
