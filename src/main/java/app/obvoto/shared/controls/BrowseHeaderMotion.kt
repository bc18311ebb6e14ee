package app.obvoto.shared.controls

import androidx.compose.runtime.mutableFloatStateOf

internal class BrowseHeaderMotion {
    private val _offset = mutableFloatStateOf(0f)
    private val _range = mutableFloatStateOf(0f)
    var offset: Float
        get() = _offset.floatValue
        private set(offset) {
            _offset.floatValue = offset
        }
    var range: Float
        get() = _range.floatValue
        private set(range) {
            _range.floatValue = range
        }

    val fraction: Float get() = browseHeaderFraction(offset, range)
    val collapsed: Boolean get() = isBrowseHeaderCollapsed(offset, range)

    /**
     * A negative height counts as 0. The offset is clamped again so a shorter header never leaves
     * it past range.
     */
    fun measure(height: Int) {
        range = height.coerceAtLeast(0).toFloat()
        offset = offset.coerceIn(0f, range)
    }

    fun reset() {
        offset = 0f
    }

    /**
     * This returns only the part actually applied. For example, with range 100, offset 80 and
     * delta 50, it returns 20.
     */
    fun consume(delta: Float): Float {
        if (!delta.isFinite()) return 0f
        val previous = offset
        offset = (offset + delta).coerceIn(0f, range)
        return offset - previous
    }

    val settleTarget: Float?
        get() = when {
            offset <= 0f || offset >= range -> null
            offset > range / 2f -> range
            else -> 0f
        }
}
