/*
 * Two values for ordering pinned entries: PIN_SEQUENCE or CURRENT_SORT.
 */
package app.iso.gk.utils

enum class PinnedBrowseOrder {
    PIN_SEQUENCE,

    CURRENT_SORT,
}
