/*
 * Bundles a root entry, a path within it, and an after value that defaults to empty.
 */
package app.iso.gk.sync

data class DirectoryPage(val root: ViewingEntry, val path: String, val after: String = "")
