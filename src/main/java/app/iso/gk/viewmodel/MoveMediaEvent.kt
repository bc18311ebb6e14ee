/*
 * Closed set of progress and outcome events for moving media into an album, so a when over it can
 * cover every case without else.
 */
package app.iso.gk.viewmodel

sealed class MoveMediaEvent {
    data class Queued(val requestId: Long, val batches: Int) : MoveMediaEvent()
    data class Started(val total: Int, val albumName: String) : MoveMediaEvent()
    data class Complete(val moved: Int, val albumName: String) : MoveMediaEvent()
    data class AlreadyInDestination(val albumName: String) : MoveMediaEvent()
    object Error : MoveMediaEvent()

    object Canceled : MoveMediaEvent()
}
