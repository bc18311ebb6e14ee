/*
 * Suspends on MoveQueue.await for the given request and returns its Set<Long> result.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.MoveQueue

internal suspend fun awaitMoveRequest(request: Long): Set<Long> {
    return MoveQueue.await(request)
}
