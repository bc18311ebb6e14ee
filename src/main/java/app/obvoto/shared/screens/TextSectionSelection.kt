/*
 * Number of text sections and the index currently selected.
 */
package app.obvoto.shared.screens

data class TextSectionSelection(
    val count: Int,
    val selectedIndex: Int
)
