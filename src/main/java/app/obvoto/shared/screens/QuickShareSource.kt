/*
 * Lists the kinds of share source, each paired with a display label.
 */
package app.obvoto.shared.screens

enum class QuickShareSource(val label: String) {
    FILE("File"),
    MEDIA("Media"),
    PASTE("Paste"),
    TEXT("Text"),
    FOLDER("Folder"),
    APP("App")
}
