/*
 * Turns a list index into that item's key through the key function.
 */
package app.iso.gk.sync

class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
