/*
 * Lists the organize operations for music, each carrying its display label.
 */
package app.obvoto.shared.screens

enum class MusicOrganizeAction(val label: String) {
    TAGS("Edit ID3 tags"), COVER("Change song cover"), MOVE("Move"), COPY("Copy"), DELETE("Delete")
}
