/*
 * Returns a lambda that reads the trim picker's current value from the activity on each call.
 */
package app.iso.gk.ui.edit

internal fun trimTimePickerCurrentValueProvider(
    cutoutHandle: Int?,
    start: Boolean,
    activity: VideoEditActivity
): () -> Long {
    return {
        VideoEditActivity.trimTimePickerCurrentValue(cutoutHandle, start, activity)
    }
}
