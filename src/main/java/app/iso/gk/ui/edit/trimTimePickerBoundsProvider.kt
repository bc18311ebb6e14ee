/*
 * Builds a lambda that asks the activity for the trim time picker's bounds pair each time it is
 * called, so the bounds are never a stale snapshot.
 */
package app.iso.gk.ui.edit

internal fun trimTimePickerBoundsProvider(
    cutoutHandle: Int?,
    start: Boolean,
    activity: VideoEditActivity,
    minimumDuration: Long
): () -> Pair<Long, Long> {
    return {
        VideoEditActivity.trimTimePickerBounds(
            cutoutHandle,
            start,
            activity,
            minimumDuration
        )
    }
}
