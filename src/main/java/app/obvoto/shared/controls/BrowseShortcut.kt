/*
 * A title with optional detail text, which defaults to empty.
 */
package app.obvoto.shared.controls

data class BrowseShortcut(val title: String, val detail: String = "")
