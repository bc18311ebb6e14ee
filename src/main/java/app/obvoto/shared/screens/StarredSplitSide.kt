/*
 * Two fixed split sides, each carrying a display label matching its name.
 */
package app.obvoto.shared.screens

enum class StarredSplitSide(val label: String) {
    Left("Left"),
    Right("Right"),
}
