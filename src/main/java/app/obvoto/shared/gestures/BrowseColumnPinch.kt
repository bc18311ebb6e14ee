/*
 * Turns multi-touch pinches into integer column steps for a Compose modifier. Each gesture begins
 * at the first down. Once two or more pointers are pressed, each event's zoom factor is multiplied
 * into a running product, and that product is passed to GridPinchSteps. Any non-zero step it
 * returns goes to the target resolved on the pinch's first multi-pointer event. The
 * single-callback overload resolves to Unit, which is never null, so every non-zero step reaches
 * its callback.
 */
package app.obvoto.shared.gestures

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import app.iso.gk.utils.GridPinchSteps

/** Reports column steps while a multi-touch pinch is still moving. */
fun Modifier.columnPinch(onStep: (Int) -> Unit): Modifier = columnPinch(
    resolve = { _: Offset -> Unit },
    onStep = { _: Unit, step -> onStep(step) },
)

/**
 * Generic pinch stepper. The resolver runs once, when a second pointer first goes down, at the
 * centroid of the pointers; steps then go to the resolved target while the pinch moves.
 */
fun <T> Modifier.columnPinch(
    resolve: (Offset) -> T?,
    pass: PointerEventPass = PointerEventPass.Main,
    onStep: (T, Int) -> Unit,
): Modifier = composed {
    // The updated states let the running gesture loop call the latest lambdas without restarting
    // pointerInput when callers pass new lambdas on recomposition.
    val resolveState = rememberUpdatedState(resolve)
    val stepState = rememberUpdatedState(onStep)
    // The State holders stay the same across recompositions, so the handler, and with it
    // pointerInput, is rebuilt only when pass changes.
    val handler: suspend PointerInputScope.() -> Unit = remember(pass, resolveState, stepState) {
        {
            awaitEachGesture {
                // Passing false lets the gesture start even when a child has already consumed the
                // down.
                awaitFirstDown(requireUnconsumed = false)
                // The stepper and the zoom product both start at 1 in every gesture, so one pinch
                // never carries into the next.
                val steps = GridPinchSteps().also { it.begin(1f) }
                var cumulative = 1f
                var target: T? = null
                var targetResolved = false
                do {
                    val event = awaitPointerEvent(pass)
                    val down = event.changes.count { it.pressed }
                    if (down >= 2) {
                        if (!targetResolved) {
                            // This runs only once per gesture. A null result still counts as
                            // resolved, so that pinch produces no steps.
                            target = resolveState.value(event.calculateCentroid(useCurrent = true))
                            targetResolved = true
                        }
                        // The zoom factors multiply, so factors of 1.2 and then 1.25 give a
                        // cumulative value of 1.5.
                        cumulative *= event.calculateZoom()
                        val step = steps.update(cumulative)
                        if (step != 0) target?.let { stepState.value(it, step) }
                        // While two or more fingers are down, every change is consumed so other
                        // handlers see the pinch as handled.
                        event.changes.forEach { it.consume() }
                    }
                } while (event.changes.any { it.pressed })
            }
        }
    }
    pointerInput(pass, handler)
}
