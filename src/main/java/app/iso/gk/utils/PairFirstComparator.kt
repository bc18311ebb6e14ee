/*
 * Orders Int-keyed pairs by their first value alone and ignores the second.
 */
package app.iso.gk.utils

internal class PairFirstComparator<T> : Comparator<Pair<Int, T>> {
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>) = (a.first compareTo b.first)
}
