package app.obvoto.shared.controls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Tracks whether the scroll grip is being dragged and the fraction it has reached. */
class ScrollGripDrag {
    var active by mutableStateOf(false)
        private set

    var fraction by mutableFloatStateOf(0f)
        private set

    fun begin(measured: Float) {
        fraction = scrollProgress(measured)
        active = true
    }

    fun end() {
        active = false
    }

    /** Moves to an absolute grip position and returns the accepted target fraction. */
    fun jump(value: Float): Float {
        fraction = scrollProgress(value)
        return fraction
    }

    /** Applies a drag delta and returns the accepted target fraction. */
    fun move(
        deltaPixels: Float,
        viewport: Float,
        minimumGrip: Float,
        measured: Float,
    ): Float {
        // Without an active drag, it starts from the measured position instead of a stale
        // fraction.
        val base = if (active) fraction else scrollProgress(measured)
        // Track length excludes the minimum grip: 96 px with viewport 1000 and minimum 40 adds
        // 0.1. The floor of 1 prevents division by zero.
        return jump(base + deltaPixels / (viewport - minimumGrip).coerceAtLeast(1f))
    }
}
