/*
 * Turns a pinch into at most one step. It returns +1 when the span reaches 1.08 times the anchor
 * and -1 when it drops to 1/1.08 of it. `begin` must run for each new gesture to reset the anchor
 * and the one-shot flag.
 */
package app.iso.gk.utils

class GridPinchSteps {
    private var anchor = 0f
    private var consumed = false

    fun begin(span: Float) {
        anchor = span
        consumed = false
    }

    fun update(span: Float): Int {
        if (consumed) return 0
        if (!span.isFinite() || span <= 0f) return 0
        // An unusable anchor is replaced by the first valid span, and that span then counts as the
        // start.
        if (!anchor.isFinite() || anchor <= 0f) {
            anchor = span
            return 0
        }
        val scale = span / anchor
        val direction = when {
            scale >= 1.08f -> 1
            scale <= 0.9259259f -> -1
            else -> 0
        }
        if (direction != 0) consumed = true
        return direction
    }
}
