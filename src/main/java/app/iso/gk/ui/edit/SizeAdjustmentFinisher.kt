package app.iso.gk.ui.edit

/** Ends the size adjustment of the style sheet. */
private class SizeAdjustmentFinisher(private val activity: TextCompositionActivity) : () -> Unit {
    /**
     * Passes the activity to finishSizeAdjustment rather than calling a member on it.
     */
    override fun invoke() {
        activity.styleSheetFinishSizeAdjustment(activity)
    }
}
