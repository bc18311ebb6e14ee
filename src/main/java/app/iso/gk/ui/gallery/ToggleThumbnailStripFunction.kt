/*
 * Function object that toggles the gallery pager's thumbnail strip when it is invoked.
 */
package app.iso.gk.ui.gallery

internal class ToggleThumbnailStripFunction(private val receiver: GalleryPagerActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.toggleThumbnailStrip()
    }
}
