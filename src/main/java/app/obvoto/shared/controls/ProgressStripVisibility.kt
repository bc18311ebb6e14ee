package app.obvoto.shared.controls

import androidx.compose.runtime.mutableStateMapOf

/**
 * Tracks which chips the user has closed while still running. A chip is
 * removed only from display; the underlying work keeps going.
 */
class ProgressStripVisibility {
    /**
     * A Compose state map, so hiding or forgetting a chip recomposes readers of visible. Only the
     * keys matter.
     */
    private val hidden = mutableStateMapOf<String, Boolean>()

    /** The items to draw - [items] minus the chips the user closed. */
    fun visible(items: List<ProgressStripItem>): List<ProgressStripItem> = items.filter { it.id !in hidden }

    /** Close the chip while leaving its operation running. */
    fun hide(id: String) {
        hidden[id] = true
    }

    /** Forget the close state held for an operation that is no longer running. */
    fun forget(id: String) {
        hidden.remove(id)
    }

    /**
     * Forget close state for every id not in [active], so a finished operation's
     * id cannot leak into the next run.
     */
    fun retain(active: Set<String>) {
        // The keys are copied first because forget removes entries from the map being iterated.
        hidden.keys.toList().filterNot(active::contains).forEach(::forget)
    }
}
