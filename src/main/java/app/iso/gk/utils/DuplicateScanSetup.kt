/*
 * An immutable selection of media kinds and comparison methods for a duplicate scan. Toggles
 * return modified copies, and options() turns the selection into DuplicateScanOptions for the
 * scanner.
 */
package app.iso.gk.utils

data class DuplicateScanSetup(
    val media: Set<DuplicateScanMedia> = DuplicateScanMedia.entries.toSet(),
    val comparisons: Set<DuplicateScanComparison> = emptySet()
) {
    /**
     * MUSIC maps to includeAudio and FILES maps to includeUnknown.
     */
    val mediaOptions: DuplicateScanOptions
        get() = DuplicateScanOptions(
            includePhotos = DuplicateScanMedia.PHOTOS in media,
            includeVideos = DuplicateScanMedia.VIDEOS in media,
            includeAudio = DuplicateScanMedia.MUSIC in media,
            includeUnknown = DuplicateScanMedia.FILES in media
        )

    fun withMedia(type: DuplicateScanMedia, selected: Boolean): DuplicateScanSetup =
        copy(media = if (selected) media + type else media - type)

    fun withComparison(method: DuplicateScanComparison, selected: Boolean): DuplicateScanSetup =
        copy(comparisons = if (selected) comparisons + method else comparisons - method)

    /**
     * The default setup includes every media kind but no comparison, so it cannot start until at
     * least one comparison is chosen.
     */
    fun canStart(hasFolders: Boolean): Boolean = hasFolders && media.isNotEmpty() && comparisons.isNotEmpty()

    fun options(): DuplicateScanOptions = mediaOptions.withComparison(
        metadata = DuplicateScanComparison.METADATA in comparisons,
        content = DuplicateScanComparison.CONTENT in comparisons
    )
}
