/*
 * Renders one slice of a merge timeline strip in Compose: a clip tile that shows caller-supplied
 * thumbnail content with a number badge, an optional duration badge and an optional remove
 * control, followed by a small insert button. MergeClipStripItem places the two side by side and
 * passes its icons, flags and callbacks straight through. Playing and selected state live with the
 * caller; these functions only read it and report taps through the lambdas.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A single clip tile in the merge timeline strip. The thumbnail is supplied via a slot.
 * Shows a large number badge, an optional duration badge, a play/selection ring, and an
 * optional circular remove control.
 */
@Composable
fun MergeClipTile(
    number: Int,
    duration: String?,
    modifier: Modifier = Modifier,
    playing: Boolean = false,
    selected: Boolean = false,
    accent: Color = Color.White,
    /** Remove control icon; the control is shown only when both this and [onRemove] are non-null. */
    removeIcon: Painter? = null,
    canRemove: Boolean = true,
    onSelect: () -> Unit,
    onRemove: (() -> Unit)? = null,
    thumbnail: @Composable () -> Unit,
) {
    // One shape is shared by clip and border so that the thumbnail, the background and the ring
    // all follow the same rounded corners.
    val shape = RoundedCornerShape(12.dp)
    // Playing takes precedence over selected: with playing=true and selected=true the ring uses
    // the accent color. With neither set, the border is still drawn, but it is transparent.
    val ring = when {
        playing -> accent
        selected -> Color.White
        else -> Color.Transparent
    }
    // For number 3 while playing this gives "Clip 3, now playing"; if selected too, the semantics
    // below make it "Clip 3, now playing, selected".
    val label = "Clip $number" + (if (playing) ", now playing" else "")
    // The clip comes first so that the background, the border and the click ripple are all cut to
    // the rounded shape. The border is 4dp while playing and 2dp otherwise.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color.DarkGray)
            .border(if (playing) 4.dp else 2.dp, ring, shape)
            .clickable(role = Role.Button, onClick = onSelect)
            .semantics {
                // Kotlin parses this as label plus the whole if-expression, so the suffix is
                // appended only when selected.
                contentDescription = label + if (selected) ", selected" else ""
            },
    ) {
        // Thumbnail slot fills the whole tile
        Box(Modifier.matchParentSize()) { thumbnail() }
        // Large sequence number
        BasicText(
            text = number.toString(),
            modifier = Modifier.align(Alignment.Center),
            style = TextStyle(
                color = Color.White,
                fontSize = 18.sp,
                shadow = Shadow(color = Color.Black, offset = Offset.Zero, blurRadius = 4f),
            ),
        )
        // The duration badge is drawn only for a non-null string. It sits in the bottom-end
        // corner, on a translucent black backing.
        if (duration != null) {
            BasicText(
                text = duration,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .background(Color.Black.copy(alpha = 0.65f))
                    .padding(horizontal = 4.dp),
                style = TextStyle(color = Color.White, fontSize = 11.sp),
            )
        }
        // Both the callback and the icon are required. MergeClipStripItem always supplies both, so
        // tiles in the strip always show this control.
        if (onRemove != null && removeIcon != null) {
            // When canRemove is false the control stays visible but is dimmed to 0.4 alpha, and
            // its clickable is disabled, so taps do nothing.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(40.dp)
                    .alpha(if (canRemove) 1f else 0.4f)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.38f))
                    .border(0.1.dp, Color.White, CircleShape)
                    .clickable(enabled = canRemove, role = Role.Button, onClick = onRemove)
                    .semantics { contentDescription = "Remove clip $number from merge" },
                contentAlignment = Alignment.Center,
            ) {
                // The image has a null description because the enclosing Box already announces
                // "Remove clip N from merge".
                Image(
                    painter = removeIcon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
        }
    }
}

/** A compact insert button between clip tiles. */
@Composable
private fun MergeClipInsert(
    afterIndex: Int,
    insertIcon: Painter,
    tint: Color,
    onClick: () -> Unit,
) {
    // The fixed 44×48dp size gives the insert button a constant width beside the flexible tile.
    Box(
        modifier = Modifier
            .size(width = 44.dp, height = 48.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Insert media after clip $afterIndex" },
        contentAlignment = Alignment.Center,
    ) {
        // The icon is tinted with the caller's color. Its description is null because the parent
        // Box carries the label.
        Image(
            painter = insertIcon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(tint),
        )
    }
}

/**
 * One slice of the merge strip: clip tile followed by the insert button after it.
 */
@Composable
fun MergeClipStripItem(
    number: Int,
    duration: String?,
    removeIcon: Painter,
    insertIcon: Painter,
    onSelect: () -> Unit,
    onRemove: () -> Unit,
    onInsert: () -> Unit,
    modifier: Modifier = Modifier,
    canRemove: Boolean = true,
    playing: Boolean = false,
    selected: Boolean = false,
    accent: Color = Color.White,
    insertTint: Color = Color.White,
    thumbnail: @Composable () -> Unit,
) {
    // The tile's weight(1f) lets it take all the row width left over after the insert button's
    // fixed 44dp.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        MergeClipTile(
            number = number,
            duration = duration,
            modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = 4.dp, vertical = 8.dp),
            playing = playing,
            selected = selected,
            accent = accent,
            removeIcon = removeIcon,
            canRemove = canRemove,
            onSelect = onSelect,
            onRemove = onRemove,
            thumbnail = thumbnail,
        )
        // The insert button reuses the tile's number as afterIndex, so its label refers to the
        // same clip number that the badge displays.
        MergeClipInsert(
            afterIndex = number,
            insertIcon = insertIcon,
            tint = insertTint,
            onClick = onInsert,
        )
    }
}
