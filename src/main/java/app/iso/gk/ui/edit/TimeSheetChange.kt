package app.iso.gk.ui.edit

/** Applies a change from the time sheet for the start or end boundary. */
private class TimeSheetChange(private val start: Boolean, private val activity: TextCompositionActivity) : (Boolean) -> Unit {
    /**
     * start is fixed at construction, and value comes from each sheet callback.
     */
    override fun invoke(value: Boolean) {
        activity.timeSheetChange(start, activity, value)
    }
}
