/*
 * Span between two float edges, with width simply right minus left.
 */
package app.obvoto.shared.editor

data class MergeClipSpan(val left: Float, val right: Float) {
    val width: Float get() = right - left
}
