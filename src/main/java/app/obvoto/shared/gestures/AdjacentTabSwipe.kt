/*
 * Turns a single-touch horizontal swipe into a call selecting the neighbouring tab index. Each
 * gesture gives a fresh AdjacentTabGesture the offset from the first down on every move, asks it
 * for a target on release, and consumes claimed moves and the committing release.
 */
package app.obvoto.shared.gestures

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput

@Composable
fun Modifier.adjacentTabSwipe(
    index: Int,
    count: Int,
    pass: PointerEventPass = PointerEventPass.Main,
    onSelect: (Int) -> Unit,
): Modifier {
    // Reading through this state lets a new onSelect take effect without restarting the keyed
    // pointer handler.
    val select by rememberUpdatedState(onSelect)
    return pointerInput(index, count, pass) {
        // Mirrors the gesture's active check, so with count 1 the handler never waits for input.
        if (count < 2 || index !in -1..<count) return@pointerInput
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false, pass = pass)
            // Mouse input is ignored.
            if (down.type == PointerType.Mouse) return@awaitEachGesture
            val gesture = AdjacentTabGesture(index, count, viewConfiguration.touchSlop, density)
            if (!gesture.active) return@awaitEachGesture
            while (true) {
                val event = awaitPointerEvent(pass)
                val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                // A second pressed pointer or a change already consumed elsewhere abandons the
                // swipe.
                if (event.changes.any { it.id != down.id && it.pressed } || change.isConsumed) return@awaitEachGesture
                val elapsed = change.uptimeMillis - down.uptimeMillis
                val dx = change.position.x - down.position.x
                if (!change.pressed) {
                    // finish returns null unless the release lies at least 64 dp out toward the
                    // claimed tab.
                    gesture.finish(dx)?.let {
                        change.consume()
                        select(it)
                    }
                    return@awaitEachGesture
                }
                if (gesture.move(dx, change.position.y - down.position.y, elapsed)) change.consume()
                if (!gesture.active) return@awaitEachGesture
            }
        }
    }
}
