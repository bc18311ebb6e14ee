/*
 * Always throws a message-less IllegalArgumentException; returning Nothing lets callers use it in
 * expressions.
 */
package app.iso.gk.ui

internal fun throwIllegalArgument(): Nothing =
    throw IllegalArgumentException()
