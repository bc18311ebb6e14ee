/*
 * Enumerates the two recycle bin placements, FIRST or LAST.
 */
package app.iso.gk.utils

enum class RecycleBinPosition {
    FIRST,
    LAST
}
