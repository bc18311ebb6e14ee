package app.iso.gk.utils

/**
 * A listener to handle sticker click events.
 */
interface StickerListener {
    /**
     * Called when a sticker is clicked.
     * @param imgRes The drawable resource ID of the clicked sticker.
     */
    fun onStickerClicked(imgRes: Int)
}
