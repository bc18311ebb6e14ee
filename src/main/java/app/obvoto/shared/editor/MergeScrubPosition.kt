/*
 * Pairs a clip index with a millisecond position inside that clip.
 */
package app.obvoto.shared.editor

data class MergeScrubPosition(val clipIndex: Int, val positionMs: Long)
