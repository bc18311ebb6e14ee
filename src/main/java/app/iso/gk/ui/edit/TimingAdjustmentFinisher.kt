package app.iso.gk.ui.edit

/** Ends the activity's timing adjustment. */
private class TimingAdjustmentFinisher(private val activity: TextCompositionActivity) : () -> Unit {
    /**
     * Takes no arguments, so it fits any plain () -> Unit callback.
     */
    override fun invoke() {
        activity.finishTimingAdjustment()
    }
}
