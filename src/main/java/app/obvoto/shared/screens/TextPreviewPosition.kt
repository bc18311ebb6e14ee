/*
 * Current preview time and total duration, both in milliseconds.
 */
package app.obvoto.shared.screens

data class TextPreviewPosition(val currentMillis: Long, val durationMillis: Long)
