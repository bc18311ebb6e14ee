package app.iso.gk.ui.offcanvas

object MediaOffCanvas {

    // Actions offered by the media menu.
    enum class MediaMenuAction {
        SET_AS_WALLPAPER,
        DETAILS,
        MULTI_SELECT
    }

    /**
     * Called with the action picked from the media menu.
     */
    interface MediaMenuListener {
        fun onMediaMenuBtnClicked(mediaMenuAction: MediaMenuAction)
    }
}
