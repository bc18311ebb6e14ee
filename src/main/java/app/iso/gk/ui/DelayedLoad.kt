/*
 * Suspending callable that waits 250 ms, then reloads the history activity.
 */
package app.iso.gk.ui

import kotlinx.coroutines.delay

internal class DelayedLoad(private val activity: DuplicateHistoryActivity) : suspend () -> Unit { override suspend operator fun invoke() { delay(250); activity.load() } }
