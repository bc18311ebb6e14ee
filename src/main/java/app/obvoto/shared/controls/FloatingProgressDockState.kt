/*
 * Keeps each dock item's drag position as a fraction of the container bounds, its hidden flag and
 * the id being dismissed, all in Compose snapshot state so reads recompose on change. retainActive
 * drops entries for ids no longer passed in.
 */
package app.obvoto.shared.controls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

class FloatingProgressDockState {
    private val positions = mutableStateMapOf<String, Offset>()
    private val hidden = mutableStateMapOf<String, Boolean>()

    internal var dismissingId by mutableStateOf<String?>(null)

    fun retainActive(ids: Set<String>) {
        positions.keys.filterNot(ids::contains).forEach(positions::remove)
        hidden.keys.filterNot(ids::contains).forEach(hidden::remove)
        dismissingId = dismissingId?.takeIf(ids::contains)
    }

    internal fun isHidden(id: String): Boolean = hidden[id] == true

    internal fun hide(id: String) {
        hidden[id] = true
        dismissingId = null
    }

    internal fun position(id: String, bounds: Size, initial: Offset): Offset {
        // Unmoved ids return initial as given; a stored fraction of (0.5, 0.25) in 400×800 bounds
        // yields (200, 200).
        val fraction = positions[id] ?: return initial
        return Offset(
            x = fraction.x * bounds.width,
            y = fraction.y * bounds.height,
        )
    }

    internal fun move(
        id: String,
        delta: Offset,
        bounds: Size,
        initial: Offset,
    ) {
        val next = position(id, bounds, initial) + delta
        positions[id] = Offset(
            x = fraction(next.x, bounds.width),
            y = fraction(next.y, bounds.height),
        )
    }

    /**
     * Zero or negative extent gives 0; otherwise the result is clamped to 0..1, so dragging past
     * an edge stores exactly that edge.
     */
    private fun fraction(position: Float, extent: Float): Float =
        if (extent > 0f) (position / extent).coerceIn(0f, 1f) else 0f
}
