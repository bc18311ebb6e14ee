/*
 * Pairs a local root with a path relative to it.
 */
package app.iso.gk.sync

data class StreamDestination(val localRoot: String, val relative: String)
