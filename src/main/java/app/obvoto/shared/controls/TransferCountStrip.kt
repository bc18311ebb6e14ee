/*
 * Renders progress strips for ongoing file jobs, either as one strip or as a swipeable pager of
 * strips. ProgressStripPager asks the visibility object which items to show, then builds one
 * TransferCountStrip per page, passing a position hint and a hide callback that goes back to that
 * visibility object. Each strip draws a tinted fill across its full height, with a row of icon,
 * text and counts on top. A long press reveals a Hide button above the strip, and a tap calls
 * onOpen. Sync strips swap the single label for a pulsing direction glyph, device, folder and a
 * count.
 */
package app.obvoto.shared.controls

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.obvoto.shared.screens.syncProgressArrow

/**
 * Draws the animated direction glyph for a sync strip. One pulse value moves from 0 to 1 over 850
 * ms and back again, and it drives both opacity and a 2 dp offset. The null direction means
 * checking, true means receiving and false means sending, and each has its own motion and spoken
 * label.
 */
@Composable
private fun SyncStripDirection(incoming: Boolean?) {
    val transition = rememberInfiniteTransition(label = "Sync direction")
    val alpha by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 850, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
        label = "Direction pulse"
    )
    // The glyph comes from syncProgressArrow for the same direction, so its shape and the motion
    // below depend on the same argument.
    val glyph = syncProgressArrow(incoming)
    Text(
        text = glyph,
        modifier =
            Modifier
                .padding(end = 4.dp)
                .graphicsLayer {
                    // Maps the pulse onto an opacity range of 0.45 to 1.0, so the glyph dims but
                    // stays visible at the low point of each cycle.
                    this.alpha = (0.45f + alpha * 0.55f)
                    // Checking sways sideways; receiving drifts down, sending drifts up.
                    translationX =
                        when (incoming) {
                            // At alpha 0 this gives -2 dp and at alpha 1 it gives +2 dp, so the
                            // glyph sways across a 4 dp band centred on its rest position.
                            null -> (-1f + alpha * 2f) * 2.dp.toPx()
                            true -> 0f
                            false -> 0f
                        }
                    translationY =
                        when (incoming) {
                            null -> 0f
                            // A positive translationY moves the glyph down, up to 2 dp at the peak
                            // of the pulse.
                            true -> alpha * 2.dp.toPx()
                            false -> -alpha * 2.dp.toPx()
                        }
                }
                .clearAndSetSemantics {
                    // Replaces the Text's own semantics, so a screen reader speaks this word and
                    // not the arrow character.
                    contentDescription =
                        when (incoming) {
                            null -> "Checking"
                            true -> "Receiving"
                            false -> "Sending"
                        }
                },
        color = MaterialTheme.colorScheme.primary,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * Swipes between the visible progress strips; each strip keeps its own hide
 * control.
 */
@Composable
fun ProgressStripPager(
    items: List<ProgressStripItem>,
    visibility: ProgressStripVisibility,
    icon: @Composable (CountOperation) -> Painter,
    /** Called with the id of the tapped strip. */
    onOpen: (String) -> Unit
) {
    // The pager shows only the items that visible() returns. If none are left, nothing is emitted,
    // and the pager state is never created.
    val pages = visibility.visible(items)
    if (pages.isEmpty()) return
    // The page count is read through a lambda, so the pager follows changes in the size of the
    // visible list across recompositions.
    val pager = rememberPagerState(pageCount = { pages.size })
    // Keying each page by item id keeps page state attached to the right job when strips are
    // hidden or the list is reordered.
    HorizontalPager(state = pager, key = { pages[it].id }) { page ->
        val item = pages[page]
        TransferCountStrip(
            operation = item.operation,
            done = item.done,
            total = item.total,
            detail = item.detail,
            // "3/9" position hint, shown only when there is more than one strip.
            position = if (pages.size > 1) "${page + 1}/${pages.size}" else null,
            icon = icon(item.operation),
            onHide = { visibility.hide(item.id) },
            duplicateCount = item.duplicateCount,
            percent = item.percent,
            syncLabels = item.syncLabels,
            onOpen = { onOpen(item.id) }
        )
    }
}

/**
 * Draws one progress strip with a count, an optional detail, and an optional sync layout. It owns
 * two pieces of local state: whether the Hide button is revealed, and whether the strip has hidden
 * itself because no onHide callback was given.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TransferCountStrip(
    operation: CountOperation,
    done: Int,
    total: Int,
    detail: String? = null,
    /** "2/4" position hint from [ProgressStripPager]; null = single strip. */
    position: String? = null,
    icon: Painter? = null,
    /** Called by the hide button; when null the strip hides itself locally. */
    onHide: (() -> Unit)? = null,
    duplicateCount: Int? = null,
    percent: Int? = null,
    /** Direction, device and folder labels for a sync strip.
     *  Null keeps the single-count layout. */
    syncLabels: SyncStripLabels? = null,
    /** Called when the strip is tapped. */
    onOpen: () -> Unit
) {
    // Both remember calls run before the early return below, so the order of state slots stays
    // stable after the strip hides itself.
    var showHide by remember { mutableStateOf(false) }
    var streamHidden by remember { mutableStateOf(false) }
    // Once hidden locally, the strip draws nothing for as long as this composable stays in the
    // composition.
    if (streamHidden) return
    // A null fraction means there is no usable ratio. The fill then has zero width, and
    // accessibility reports an indeterminate range.
    val fraction = operationProgressFraction(done, total)?.toFloat()
    val progressTint = MaterialTheme.colorScheme.primary.copy(alpha = 0.32f)
    // Fill grows from the leading edge: right-to-left in RTL locales.
    val rtl = androidx.compose.ui.platform.LocalLayoutDirection.current ==
        androidx.compose.ui.unit.LayoutDirection.Rtl

    // The hide button sits above the strip, aligned to the end.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        // The button appears only after a long press on the row, and a second long press removes
        // it again.
        if (showHide) {
            TextButton(
                onClick = { if (onHide == null) streamHidden = true else onHide() },
                modifier = Modifier.semantics { contentDescription = "Hide progress strip" }
            ) {
                Text("Hide")
            }
        }
        Surface(tonalElevation = 3.dp) {
            // The lowercased label builds the click label read out by accessibility services, for
            // example "Show … progress".
            val verb = operation.label.lowercase()
            val tapVerb = "Show $verb progress"
            val rowModifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .combinedClickable(
                    onClickLabel = tapVerb,
                    onLongClickLabel = "Show hide button",
                    // Long-press toggles the hide button; tap opens the job.
                    onLongClick = { showHide = !showHide },
                    onClick = onOpen
                )
                // Speak direction, device, folder and counts, and expose a
                // real progress range where one exists.
                .semantics(mergeDescendants = false) {
                    // The spoken summary uses the same words as SyncStripDirection and the same
                    // count rule as the visible sync count, so speech and display agree.
                    if (syncLabels != null) {
                        val dir = when (syncLabels.incoming) {
                            null -> "Checking"; true -> "Receiving"; false -> "Sending"
                        }
                        contentDescription =
                            "$dir, ${syncLabels.device}, ${syncLabels.folder}, " +
                                if (total > 0) "$done / $total" else "$done / \u2026"
                    }
                    // Reports a real 0..1 range when a fraction exists, so assistive tools can
                    // announce the percentage.
                    progressBarRangeInfo = if (fraction != null) {
                        ProgressBarRangeInfo(fraction, 0f..1f)
                    } else ProgressBarRangeInfo.Indeterminate
                }
            // Order matters here. A move always uses its own sentence, even when a percent is
            // given. Otherwise percent wins over raw counts. An unknown total with no percent
            // gives an empty string. For example, done 3, total 9 and no percent gives "3 / 9".
            val countText =
                when {
                    operation == CountOperation.MOVE -> "$done of $total files moved"
                    percent != null -> "$percent%"
                    total > 0 -> "$done / $total"
                    else -> ""
                }
            // A scan with detail keeps the operation label in front, as in "label · detail". Any
            // other operation with detail shows only the detail. With no detail, the operation
            // label is used.
            val label =
                if (operation == CountOperation.SCAN && !detail.isNullOrBlank()) {
                    "${operation.label} \u00B7 $detail"
                } else if (detail.isNullOrBlank()) {
                    operation.label
                } else {
                    detail
                }
            // The Canvas and the Row share this Box, and the Canvas is sized to match it. That
            // lets the fill sit behind the text at the full clickable height.
            Box(modifier = rowModifier, contentAlignment = Alignment.CenterStart) {
                // In-strip progress: the fill starts at the strip's leading
                // edge and spans the full strip height in a faint tint of the
                // primary color.
                Canvas(Modifier.matchParentSize()) {
                    // Example: a 300 px strip with a fraction of 0.25 gives a 75 px fill. In RTL,
                    // startX is 225, so the fill hugs the right edge.
                    val fillWidth = size.width * (fraction ?: 0f)
                    val startX = if (rtl) size.width - fillWidth else 0f
                    drawRect(
                        color = progressTint,
                        topLeft = Offset(startX, 0f),
                        size = Size(fillWidth, size.height)
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon has no content description because the text and the semantics
                    // already say what the strip is doing.
                    if (icon != null) {
                        Icon(
                            painter = icon,
                            contentDescription = null,
                            modifier = Modifier.padding(end = 8.dp).size(20.dp),
                            tint =
                                if (operation ==
                                    CountOperation.DELETE
                                ) {
                                    // Red for deletions.
                                    Color(0xFFE53935)
                                } else {
                                    MaterialTheme.colorScheme.primary
                                }
                        )
                    }
                    // The position hint comes first so swiping users see "2/4" before the job
                    // text.
                    if (position != null) {
                        Text(
                            text = position,
                            modifier = Modifier.padding(end = 10.dp),
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                    // The sync layout ignores countText and the label, and shows the raw
                    // done/total pair instead. Percent and detail therefore do not appear in this
                    // branch.
                    if (syncLabels != null) {
                        // Direction glyph, device, folder, then the count.
                        if (operation != CountOperation.DELETE) {
                            // Deletions skip the direction glyph; their icon is already tinted
                            // red.
                            SyncStripDirection(syncLabels.incoming)
                        }
                        // Device and folder each take weight 1f, so they split the leftover width
                        // equally and each ellipsizes on its own.
                        listOf(syncLabels.device, syncLabels.folder).forEach { part ->
                            Text(
                                text = part,
                                modifier = Modifier.weight(1f).padding(end = 6.dp),
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // Never show an unknown TOTAL as a confident "x/0".
                        Text(
                            text = if (total > 0) "$done / $total" else "$done / \u2026",
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelLarge
                        )
                    } else {
                        // A move without detail shows the count text alone.
                        val text =
                            when {
                                // Example: with detail "photos" and percent 40, a non-move strip
                                // shows "photos · 40%". With no detail, no percent and a total of
                                // 0, it shows the label followed by an ellipsis.
                                operation == CountOperation.MOVE && detail.isNullOrBlank() -> countText
                                countText.isNotEmpty() && detail.isNullOrBlank() -> "$label $countText"
                                countText.isEmpty() -> if (detail.isNullOrBlank()) "$label…" else label
                                else -> "$label \u00B7 $countText"
                            }
                        // Up to two lines are allowed here, unlike the single-line sync parts, so
                        // long detail text can wrap before it is cut off.
                        Text(
                            text = text,
                            modifier = Modifier.weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // The duplicate count is shown only on scan strips, as "1 duplicate" or "N
                    // duplicates", after the main text.
                    if (operation == CountOperation.SCAN && duplicateCount != null) {
                        Text(
                            text = if (duplicateCount == 1) "1 duplicate" else "$duplicateCount duplicates",
                            modifier = Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }
    }
}
