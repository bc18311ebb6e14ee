/*
 * Turns pointer input on an artwork area into track navigation and edge-band brightness or volume
 * changes. A touch drag that locks horizontally is consumed, and its release reports one
 * navigation step. A drag that starts in a side band and locks vertically sets a value derived
 * from the value at touch-down. A separate wheel handler adjusts when scrolling vertically over a
 * band and navigates otherwise. Both handlers read parameters through updated-state holders, so
 * they see new values and callbacks without restarting.
 */
package app.obvoto.shared.gestures

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max

@Composable
fun Modifier.musicArtworkNavigation(
    mediaKey: Any?,
    brightness: Float = 1f,
    volume: Float = 1f,
    onBrightness: ((Float) -> Unit)? = null,
    onVolume: ((Float) -> Unit)? = null,
    onNavigate: (Int) -> Unit,
): Modifier {
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    val currentBrightness = rememberUpdatedState(brightness)
    val currentVolume = rememberUpdatedState(volume)
    val currentOnBrightness = rememberUpdatedState(onBrightness)
    val currentOnVolume = rememberUpdatedState(onVolume)
    // The keys are the State holders themselves, which keep their identity across recompositions,
    // so this lambda is created once.
    val mainInput: suspend PointerInputScope.() -> Unit = remember(currentOnBrightness, currentOnVolume, currentBrightness, currentVolume, currentOnNavigate) {
        {
            awaitEachGesture {
                val down = awaitFirstDown()
                val start = down.position
                // Left edge band adjusts brightness, right edge band adjusts volume.
                val edgeWidth = ViewerEdgeAdjustment.bandWidth(size.width / 2f, density)
                // The left band is tested first, so if the bands overlap, brightness wins; a null
                // callback leaves edgeAdjust null.
                val edgeAdjust = when {
                    start.x <= edgeWidth -> currentOnBrightness.value
                    start.x >= size.width - edgeWidth -> currentOnVolume.value
                    else -> null
                }
                // A centre start selects volume here, but the value is only used when edgeAdjust
                // is non-null.
                val initialAdjustValue = if (start.x <= edgeWidth) currentBrightness.value else currentVolume.value
                val gesture = ViewerEdgeGesture(
                    max(viewConfiguration.touchSlop * 2, 18.dp.toPx()),
                    viewConfiguration.touchSlop,
                )
                while (true) {
                    // The Initial pass lets this handler see and consume changes before child
                    // handlers do.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val tracked = event.changes.firstOrNull { it.id == down.id }
                    // A lost pointer, a second pressed pointer or a consumed change aborts the gesture.
                    if (tracked == null || event.changes.any { it.id != down.id && it.pressed } || tracked.isConsumed) {
                        // Breaking ends only this gesture; awaitEachGesture then waits for the
                        // next first down.
                        gesture.cancel()
                        break
                    }
                    // Offsets are measured from the down position, not from the previous event.
                    gesture.update(tracked.position.x - start.x, tracked.position.y - start.y)
                    if (gesture.axis == ViewerEdgeGesture.Axis.HORIZONTAL) {
                        tracked.consume()
                        if (!tracked.pressed) {
                            // For example, a start x of 300 and a release x of 120 gives 1; a
                            // release at or right of the start gives -1.
                            currentOnNavigate.value(if (tracked.position.x < start.x) 1 else -1)
                        }
                    }
                    if (edgeAdjust != null && gesture.axis != ViewerEdgeGesture.Axis.HORIZONTAL) {
                        val deltaY = tracked.position.y - start.y
                        if (gesture.axis == ViewerEdgeGesture.Axis.VERTICAL) {
                            tracked.consume()
                            // Each value is derived from the touch-down value and the total
                            // deltaY, so repeated move events do not accumulate.
                            edgeAdjust(ViewerEdgeAdjustment.drag(initialAdjustValue, deltaY, size.height.toFloat()))
                        } else if (tracked.pressed && abs(deltaY) > viewConfiguration.touchSlop) {
                            tracked.consume()
                        }
                    }
                    if (!tracked.pressed) break
                }
            }
        }
    }
    val wheelInput: suspend PointerInputScope.() -> Unit = remember(currentOnBrightness, currentOnVolume, currentBrightness, currentVolume, currentOnNavigate) {
        {
            // The wheel handler is keyed on Unit, so this instance lives as long as the modifier.
            val wheelNavigation = ViewerWheelNavigation()
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    if (event.type != PointerEventType.Scroll) continue
                    val change = event.changes.firstOrNull() ?: continue
                    // A scroll already consumed by a child is left alone.
                    if (change.isConsumed) continue
                    val delta = change.scrollDelta
                    val edgeWidth = ViewerEdgeAdjustment.bandWidth(size.width / 2f, density)
                    val isLeftEdge = change.position.x <= edgeWidth
                    val isRightEdge = change.position.x >= size.width - edgeWidth
                    val adjustEdge = when {
                        isLeftEdge -> currentOnBrightness.value
                        isRightEdge -> currentOnVolume.value
                        else -> null
                    }
                    // Vertical scrolling over an edge band adjusts; anything else navigates.
                    if (adjustEdge != null && abs(delta.y) > abs(delta.x)) {
                        // A delta of (0, 3) over the left band passes -3 with the current
                        // brightness; a delta of (5, 1) navigates instead, because abs(x) is
                        // larger.
                        adjustEdge(
                            ViewerEdgeAdjustment.wheel(
                                if (isLeftEdge) currentBrightness.value else currentVolume.value,
                                -delta.y,
                            ),
                        )
                    } else {
                        // The uptime is passed along with both axes, and a direction of 0 means no
                        // step is taken.
                        val direction = wheelNavigation.direction(-delta.y, delta.x, change.uptimeMillis)
                        if (direction != 0) currentOnNavigate.value(direction)
                    }
                    // All changes are consumed whether the scroll adjusted or navigated.
                    event.changes.forEach { it.consume() }
                }
            }
        }
    }
    // The touch handler restarts when mediaKey changes, which drops any gesture in progress.
    return pointerInput(mediaKey, mainInput).pointerInput(Unit, wheelInput)
}
