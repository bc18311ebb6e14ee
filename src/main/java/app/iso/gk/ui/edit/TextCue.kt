/*
 * Pairs an overlay's text with the start and end times that bound when it shows.
 */
package app.iso.gk.ui.edit

data class TextCue(val text: String, val startMs: Long, val endMs: Long)
