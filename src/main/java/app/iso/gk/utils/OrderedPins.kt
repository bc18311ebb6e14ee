/*
 * Adds or removes pin keys, keeping first-seen order with no duplicates, and sorts items by that
 * order through orderBrowsePriorities.
 */
package app.iso.gk.utils

internal object OrderedPins {
    fun add(current: List<String>, selected: Collection<String>): List<String> =
        (current + selected).distinct()

    fun remove(current: List<String>, selected: Collection<String>): List<String> =
        current.filter { it !in selected }

    fun <T> sort(items: List<T>, order: List<String>, key: (T) -> String): List<T> =
        orderBrowsePriorities(items, order, key = key)
}
