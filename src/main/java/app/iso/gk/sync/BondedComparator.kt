/*
 * Orders Pair values by their String first component; other values fail the cast.
 */
package app.iso.gk.sync

internal class BondedComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T) = compareValues((first as Pair<String, *>).first, (second as Pair<String, *>).first)
}
