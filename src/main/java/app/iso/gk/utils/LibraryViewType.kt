/*
 * Selects one of three library layouts: grid, list or path.
 */
package app.iso.gk.utils

enum class LibraryViewType {
    GRID,
    LIST,
    PATH
}
