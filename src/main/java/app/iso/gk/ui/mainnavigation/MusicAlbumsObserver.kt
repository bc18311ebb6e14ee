/*
 * Wraps a Boolean callback as a lifecycle Observer that passes each value straight to it, with
 * equality taken from the wrapped function.
 */
package app.iso.gk.ui.mainnavigation

import androidx.lifecycle.Observer

internal class MusicAlbumsObserver(
    private val block: (Boolean) -> Unit
) : Observer<Boolean> {
    override fun onChanged(value: Boolean) = block(value)

    // Observers wrapping the same function are equal.
    override fun equals(other: Any?): Boolean =
        other is MusicAlbumsObserver && block == other.block

    /**
     * Hashes the wrapped function, matching equals.
     */
    override fun hashCode(): Int = block.hashCode()
}
