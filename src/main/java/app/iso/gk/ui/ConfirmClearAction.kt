/*
 * Callable wrapper whose invocation asks the history activity to confirm clearing.
 */
package app.iso.gk.ui

internal class ConfirmClearAction(private val activity: DuplicateHistoryActivity) : () -> Unit { override operator fun invoke() = activity.confirmClear() }
