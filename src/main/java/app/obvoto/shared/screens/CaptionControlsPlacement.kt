/*
 * Gives each caption control placement its own switch label and slower and faster button labels.
 */
package app.obvoto.shared.screens

enum class CaptionControlsPlacement(
    val switchLabel: String,
    val slower: String,
    val faster: String,
) {
    ENTRY("Text entry word captions", "Text entry slower words", "Text entry faster words"),
    TIMING("Word captions", "Slower words", "Faster words"),
    /**
     * MOTION carries an empty switch label, unlike the other two placements.
     */
    MOTION("", "Motion slower words", "Motion faster words"),
}
