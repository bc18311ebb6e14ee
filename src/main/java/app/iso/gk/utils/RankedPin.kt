/*
 * Holds an item together with its integer rank and a favorite flag.
 */
package app.iso.gk.utils

internal data class RankedPin<T>(
    val rank: Int,
    val favorite: Boolean,
    val item: T
)
