/*
 * Lists the viewer quick actions, each paired with its display label.
 */
package app.obvoto.shared.screens

enum class ViewerQuickAction(val label: String) {
    FAVORITE("Favorite"),
    SHARE("Share"),
    EDIT("Edit"),
    MOVE("Move"),
    COPY("Copy"),
    RESTORE("Restore"),
}
