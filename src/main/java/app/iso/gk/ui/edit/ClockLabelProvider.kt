package app.iso.gk.ui.edit

/** Formats a time through the activity's clock label. */
private class ClockLabelProvider(private val activity: TextCompositionActivity) : (Long) -> String {
    /**
     * Returns the activity's clockLabel string for time without changing it.
     */
    override fun invoke(time: Long): String {
        return activity.clockLabel(time)
    }
}
