/*
 * Lists the viewer controls; forAction maps four of them to adjustment pages.
 */
package app.obvoto.shared.screens

enum class ViewerControlAction {
    PLAYBACK, SOUND, AB_LOOP, VIEW, ZOOM, BRIGHTNESS, RESET, WALLPAPER, SLIDESHOW
}
