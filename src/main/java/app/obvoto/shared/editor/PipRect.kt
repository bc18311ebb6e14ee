/*
 * Integer rectangle given by its x, y origin, width and height.
 */
package app.obvoto.shared.editor

data class PipRect(val x: Int, val y: Int, val width: Int, val height: Int)
