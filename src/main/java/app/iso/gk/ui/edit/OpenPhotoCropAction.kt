/*
 * Function object that forwards each call to the activity's openPhotoCrop.
 */
package app.iso.gk.ui.edit

internal class OpenPhotoCropAction(private val receiver: PhotoEditActivity) : Function0<kotlin.Unit> {
    override fun invoke() {
        receiver.openPhotoCrop()
    }

}
