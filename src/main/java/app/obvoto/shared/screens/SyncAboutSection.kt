/*
 * Two sync help sections, each paired with a display title string.
 */
package app.obvoto.shared.screens

enum class SyncAboutSection(val title: String) {
    GUIDE("How to sync"),
    ASSISTED_SETUP("Agent setup"),
}
