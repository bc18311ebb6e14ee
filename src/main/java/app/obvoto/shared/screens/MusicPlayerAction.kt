package app.obvoto.shared.screens

/** Music player action with its display label. */
enum class MusicPlayerAction(val label: String) {
    /**
     * The label is the user-facing text, set apart from the constant name.
     */
    FAVORITE("Favorite"),
    UP_NEXT("Up next"),
    ALBUMS("Albums"),
    SHARE("Share"),
}
