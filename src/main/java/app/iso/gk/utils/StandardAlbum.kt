package app.iso.gk.utils

/** Standard albums bound to fixed storage locations. */
enum class StandardAlbum { EDITS, CAMERA, DOWNLOADS, SCREENSHOTS, RECORDINGS }
