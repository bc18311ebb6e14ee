/*
 * Enumerates three phases a wallpaper operation can report: start, completion or error.
 */
package app.iso.gk.utils

enum class WallpaperState {
    ON_START,
    ON_COMPLETE,
    ON_ERROR
}
