/*
 * Lists the media kinds a duplicate scan covers, each with a display label.
 */
package app.iso.gk.utils

enum class DuplicateScanMedia(val label: String) {
    PHOTOS("Photos"), VIDEOS("Videos"), MUSIC("Music"), FILES("Files")
}
