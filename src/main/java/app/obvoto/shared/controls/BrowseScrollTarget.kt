/*
 * An item index plus a pixel offset within its row.
 */
package app.obvoto.shared.controls

data class BrowseScrollTarget(val index: Int, val offset: Int = 0)
