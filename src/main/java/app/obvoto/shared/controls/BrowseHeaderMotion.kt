/*
 * Tracks how far a collapsing header is hidden, using Compose state so readers recompose when it
 * changes. The header modifier measures its content at full height and feeds that height to
 * measure, which sets range. It then shifts the content up by offset and shrinks its own height by
 * the same amount. The nested scroll connection sends vertical pre-scroll into consume before the
 * content scrolls, and it can animate to settleTarget after a fling. Until measure runs, range is
 * 0, so consume moves nothing.
 */
package app.obvoto.shared.controls

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.animation.core.animate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Velocity
import kotlin.math.roundToInt

class BrowseHeaderMotion {
    private val _offset = mutableFloatStateOf(0f)
    private val _range = mutableFloatStateOf(0f)
    var offset: Float
        get() = _offset.floatValue
        private set(offset) {
            _offset.floatValue = offset
        }
    var range: Float
        get() = _range.floatValue
        private set(range) {
            _range.floatValue = range
        }

    val fraction: Float get() = browseHeaderFraction(offset, range)
    val collapsed: Boolean get() = isBrowseHeaderCollapsed(offset, range)

    /**
     * A negative height is treated as 0. A smaller height pulls offset back inside the new range:
     * offset 80 with a new height of 50 becomes 50.
     */
    fun measure(height: Int) {
        range = height.coerceAtLeast(0).toFloat()
        offset = offset.coerceIn(0f, range)
    }

    fun reset() {
        offset = 0f
    }

    /**
     * Returns the change that was actually applied, not the change requested. With range 100,
     * offset 90 and delta 30, offset becomes 100 and the method returns 10. A non-finite delta
     * changes nothing.
     */
    fun consume(delta: Float): Float {
        if (!delta.isFinite()) return 0f
        val previous = offset
        offset = (offset + delta).coerceIn(0f, range)
        return offset - previous
    }

    val settleTarget: Float?
        get() = when {
            // Returns no target when the header is fully open or fully hidden. With range 100,
            // offset 60 snaps to 100, while offset 50 snaps to 0 because it is not above half.
            offset <= 0f || offset >= range -> null
            offset > range / 2f -> range
            else -> 0f
        }
}

fun browseHeaderFraction(offset: Float, range: Float): Float =
    if (range > 0f) scrollProgress(offset / range) else 0f

/**
 * Allows half a pixel of slack, so offset 99.6 with range 100 counts as collapsed.
 */
fun isBrowseHeaderCollapsed(offset: Float, range: Float): Boolean =
    range > 0f && offset >= range - 0.5f

@Composable
internal fun rememberBrowseHeaderConnection(
    motion: BrowseHeaderMotion,
    enabled: Boolean,
    snapAfterFling: Boolean = false
): NestedScrollConnection {
    // Lets the remembered connection read the latest enabled flag without being rebuilt.
    val isEnabled by rememberUpdatedState(enabled)
    return remember(motion, snapAfterFling) {
        object : NestedScrollConnection {
            // The header takes its share of the vertical scroll before the content does.
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
                if (isEnabled) Offset(0f, -motion.consume(-available.y)) else Offset.Zero

            /**
             * Each animation frame passes the gap between the animated value and the current
             * offset to consume, so the offset follows the animation. The method hands no velocity
             * back to the parent.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                val settleTarget = if (isEnabled && snapAfterFling) motion.settleTarget else null
                settleTarget
                    ?.let { target ->
                        animate(motion.offset, target) { value, _ ->
                            if (isEnabled) motion.consume(value - motion.offset)
                        }
                    }
                return Velocity.Zero
            }
        }
    }
}

fun Modifier.browseCollapsingHeader(
    motion: BrowseHeaderMotion,
    enabled: Boolean = true
): Modifier = this
    .clipToBounds()
    .layout { measurable, constraints ->
        // Measure at full height, then shift the content up by the collapsed amount.
        val unclamped = measurable.measure(
            constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity)
        )
        // While disabled, the header is laid out fully shown, even if offset is not zero.
        val hidden = if (enabled) motion.offset.roundToInt() else 0
        // Clamping to the measured height keeps the reported layout height from going negative.
        val hiddenPx = hidden.coerceIn(0, unclamped.height)
        layout(unclamped.width, unclamped.height - hiddenPx) {
            unclamped.placeRelative(0, -hiddenPx)
        }
    }
    .onSizeChanged { motion.measure(it.height) }
