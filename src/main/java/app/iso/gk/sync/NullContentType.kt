/*
 * A content-type function that ignores its item and always returns null.
 */
package app.iso.gk.sync

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
