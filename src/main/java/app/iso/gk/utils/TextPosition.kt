package app.iso.gk.utils

/** Where text is placed on a video frame. */
enum class TextPosition {
    TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
}
