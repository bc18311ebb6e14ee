/*
 * Title plus location record, where root, path and after default to empty strings.
 */
package app.iso.gk.sync

internal data class Location(val title: String, val root: String = "", val path: String = "", val after: String = "")
