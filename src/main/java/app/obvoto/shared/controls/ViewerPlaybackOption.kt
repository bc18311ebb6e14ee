/*
 * Lists playback modes with a title, a short button label and a dialog label defaulting to the
 * title; next() cycles in declaration order, wrapping Slideshow back to LoopOne.
 */
package app.obvoto.shared.controls

enum class ViewerPlaybackOption(
    val title: String,
    val shortLabel: String,
    val dialogLabel: String = title,
) {
    LoopOne(title = "Loop 1", shortLabel = "Loop 1"),
    PlayOnce(title = "Play once", shortLabel = "Once"),
    Slideshow(
        title = "Slideshow",
        shortLabel = "Slides",
        dialogLabel = "Slideshow — photos and videos",
    );

    val accessibilityLabel: String
        get() = "Playback mode: $dialogLabel"

    fun next(): ViewerPlaybackOption = entries[(ordinal + 1) % entries.size]
}
