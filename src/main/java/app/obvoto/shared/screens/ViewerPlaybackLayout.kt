/*
 * Arranges the viewer's playback controls in three layouts: a centred row of transport controls, a
 * full-width options bar with a custom measure policy, and a timeline row whose track fills the
 * leftover width. Callers supply the controls as composable slots, and these functions decide only
 * spacing, alignment and position.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp

/**
 * Spacing goes only between children, and the group is centred, so any number of controls stays
 * together in the middle of the row.
 */
@Composable
internal fun ViewerTransportLayout(
    modifier: Modifier = Modifier,
    spacing: Dp = 0.dp,
    controls: @Composable () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        controls()
    }
}

@Composable
internal fun ViewerPlaybackOptionsLayout(
    modifier: Modifier = Modifier,
    playbackMode: @Composable () -> Unit,
    loopActions: @Composable () -> Unit,
    mute: @Composable () -> Unit,
) {
    // Playback mode sits at the start; loop actions sit directly before the mute button at the end.
    val measurePolicy = remember {
        // The policy reads no parameters, so one instance is kept across recompositions; it
        // depends on the three Box children below arriving in this order.
        MeasurePolicy { measurables, constraints ->
            val playbackModeMeasurable = measurables[0]
            val loopActionsMeasurable = measurables[1]
            val muteMeasurable = measurables[2]
            // Dropping the minimums lets each slot report its natural size rather than being
            // stretched to the full-width minimum that fillMaxWidth imposes.
            val unbounded = constraints.copy(minWidth = 0, minHeight = 0)
            val muteButton = muteMeasurable.measure(unbounded)
            val remainingWidth = unbounded.maxWidth - muteButton.width

            // Mute is measured first, so the other two slots are each capped, separately, at the
            // width it leaves.
            val box = playbackModeMeasurable.measure(
                unbounded.copy(maxWidth = remainingWidth),
            )
            val loop = loopActionsMeasurable.measure(
                unbounded.copy(maxWidth = remainingWidth),
            )
            // Example: with a max of 360, mute 48, mode 120 and loop 96, the sum is 264, but
            // fillMaxWidth raises the minimum to 360, so the width is 360, loop starts at x 216
            // and mute at 312.
            val width = constraints.constrainWidth(box.width + loop.width + muteButton.width)
            val height = constraints.constrainHeight(
                maxOf(box.height, loop.height, muteButton.height),
            )

            layout(width, height) {
                box.placeRelative(
                    x = 0,
                    y = (height - box.height) / 2,
                )
                loop.placeRelative(
                    x = width - muteButton.width - loop.width,
                    y = (height - loop.height) / 2,
                )
                muteButton.placeRelative(
                    x = width - muteButton.width,
                    y = (height - muteButton.height) / 2,
                )
            }
        }
    }

    // Wrapping each slot in a Box gives the policy exactly three measurables, even when a slot
    // emits nothing or several nodes.
    Layout(
        modifier = modifier.fillMaxWidth(),
        measurePolicy = measurePolicy,
        content = {
            Box { playbackMode() }
            Box { loopActions() }
            Box { mute() }
        },
    )
}

@Composable
internal fun ViewerTimelineLayout(
    modifier: Modifier = Modifier,
    trackStartMargin: Dp = 0.dp,
    position: @Composable () -> Unit,
    track: @Composable () -> Unit,
    duration: @Composable () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        position()
        // The weighted Box takes the width left after position and duration are measured, so the
        // track stretches while both labels keep their natural size.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(start = trackStartMargin),
        ) {
            track()
        }
        duration()
    }
}
