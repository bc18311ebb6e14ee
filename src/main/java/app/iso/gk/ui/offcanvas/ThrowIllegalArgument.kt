/*
 * Function object that throws IllegalArgumentException for any argument, including null.
 */
package app.iso.gk.ui.offcanvas

class ThrowIllegalArgument() : (Any?) -> Unit {
    override operator fun invoke(value: Any?) {
        throw IllegalArgumentException()
    }
}
