/*
 * Sort orders for the library, each field available ascending or descending.
 */
package app.iso.gk.utils

enum class LibrarySortMode {
    NAME_ASCENDING,
    NAME_DESCENDING,
    SIZE_ASCENDING,
    SIZE_DESCENDING,
    DATE_ASCENDING,
    DATE_DESCENDING,
    LAST_MODIFIED_ASCENDING,
    LAST_MODIFIED_DESCENDING,
}
