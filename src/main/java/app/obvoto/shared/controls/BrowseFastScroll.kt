/*
 * Clamps a scroll fraction into 0..1 and turns NaN or infinity into 0.
 */
package app.obvoto.shared.controls

internal fun scrollProgress(value: Float): Float = if (value.isFinite()) value.coerceIn(0f, 1f) else 0f
