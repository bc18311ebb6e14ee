/*
 * Holds fixed, user-facing release notes as an ordered list of titled sections, each with a list
 * of highlight sentences; the list is built once, when the object is first accessed, and is
 * exposed only through read-only List types.
 */
package app.iso.gk.ui.offcanvas

/**
 * Public, user-facing release highlights.
 */
object PublicChangelog {
    /**
     * A data class, so two sections with equal titles and equal highlight lists compare equal and
     * share a hash code; titles are plain display text, and all but the first carry a version
     * range after a middle dot.
     */
    data class Section(val title: String, val highlights: List<String>)

    /**
     * Order here is the order given, with a section titled Latest improvements and no range first,
     * then the others with descending version ranges. The list has four sections, the first with
     * six highlights and the rest with four each; adding one means appending a Section here, as
     * nothing else in this object registers or sorts them.
     */
    val sections: List<Section> = listOf(
        Section(
            title = "Latest improvements",
            highlights = listOf(
                "Multi-select supports separate ranges with gaps between them. Selection circles toggle individual items and can break a pending range.",
                "Search includes alphabet shortcuts across Library, Albums, opened albums, Favorites, and Recycle Bin.",
                "Duplicate scans have separate completed, paused, and queued views, with controls to reorder waiting scans.",
                "Duplicate history records scan starts, queue changes, pauses, cancellations, and completed results, alongside deletion records. Search and media filters help find past activity.",
                "Split viewing supports side-by-side or stacked panels, adjustable sizes, and saved media pairs.",
                "Settings now groups storage, media controls, and duplicate controls, with a Help page explaining multi-select."
            )
        ),
        Section(
            title = "Editing improvements · 7.2.22–7.2.32",
            highlights = listOf(
                "Expanded photo and video editing with filters, text, music, fades, and picture-in-picture compositions.",
                "Combine photos and videos in adjustable layouts, with preview and export support.",
                "Choose whether to save an edited copy or overwrite the original. Editors also support undo and redo.",
                "Photo and video filters remain selected when returning to the gallery. Optional thumbnail caching and faster initial gallery loading improve browsing."
            )
        ),
        Section(
            title = "Browsing and playback · 7.2.13–7.2.21",
            highlights = listOf(
                "Browse storage and nested folders in an expandable Path view.",
                "Play mixed photo and video slideshows, with independent playback in split panels.",
                "Trim and cut videos using precise half-second time adjustments.",
                "Use A–B video loops and open a selected loop directly in the video trim editor."
            )
        ),
        Section(
            title = "Organization and transfers · 7.2.1–7.2.12",
            highlights = listOf(
                "Copy or move multiple media items through the album picker, including creating a destination album.",
                "Transfers support progress reporting and duplicate-filename handling. Copying preserves the originals.",
                "Organize favorites into collections and manage selected items from the media viewer.",
                "Improved album loading and selection behavior when returning from viewers and transfer pickers."
            )
        ),
    )
}
