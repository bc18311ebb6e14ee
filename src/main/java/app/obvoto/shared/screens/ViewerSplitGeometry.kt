package app.obvoto.shared.screens

import kotlin.math.roundToInt

/**
 * Shared split-divider measurement math. The [fraction] is applied to the
 * whole extent to find the boundary between the panes; the divider is
 * centred on that boundary.
 */
object ViewerSplitGeometry {
    /** Reserved divider width in dp. */
    const val DIVIDER_DP = 28

    /**
     * The divider is not subtracted: first + second equals the extent, and the divider overlaps
     * them.
     */
    data class Bounds(val first: Int, val divider: Int, val second: Int)

    /**
     * Clamps a divider fraction to 0.25..0.75; a non-finite value falls back
     * to the midpoint.
     */
    fun boundedFraction(fraction: Float): Float =
        if (fraction.isFinite()) fraction.coerceIn(0.25f, 0.75f) else 0.5f

    /**
     * Applies a drag of [delta] pixels over [extent] pixels to [fraction].
     * Returns [fraction] unchanged when the extent is empty or the delta is
     * not finite.
     */
    fun resize(fraction: Float, delta: Float, extent: Int): Float =
        if (extent > 0 && delta.isFinite()) boundedFraction(delta / extent + fraction) else fraction

    /**
     * Splits [extent] into the two pane sizes at the bounded [fraction]; the
     * divider size is clamped to the extent.
     */
    fun measure(extent: Int, divider: Int, fraction: Float): Bounds {
        // Clamping to the extent keeps `extent - divider` non-negative for the layout's coerceIn.
        val dividerSize = divider.coerceIn(0, extent)
        // For example, extent 1000 with fraction 0.1 clamps to 0.25 and gives 250.
        val first = (extent * boundedFraction(fraction)).roundToInt()
        // Second takes the rounding remainder, so the panes always sum to exactly the extent.
        val second = extent - first
        return Bounds(first, dividerSize, second)
    }
}
