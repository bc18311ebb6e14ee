/*
 * Runs a suspending block inside a fresh coroutineScope and returns its result or rethrows its
 * failure.
 */
package app.iso.gk.notes

import kotlinx.coroutines.coroutineScope

internal suspend fun <T> toolSyncSession(block: suspend () -> T): T = coroutineScope { block() }
