/*
 * Callable wrapper whose invocation closes the history activity via finish.
 */
package app.iso.gk.ui

internal class FinishAction(private val activity: DuplicateHistoryActivity) : () -> Unit { override operator fun invoke() = activity.finish() }
