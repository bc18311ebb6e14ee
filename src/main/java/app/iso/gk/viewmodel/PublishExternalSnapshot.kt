/*
 * Moves to the main dispatcher and hands one snapshot to a new PublishExternalMediaItems. The
 * epoch check, the publish and the count update therefore run together on the main thread.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PublishExternalSnapshot(
    private val viewModel: LibraryViewModel,
    private val epoch: Long,
    private val indexed: List<MediaItemObj>,
    private val publishedExternalCount: Ref.IntRef,
) {
    suspend operator fun invoke(snapshot: List<MediaItemObj>) {
        // Main.immediate runs at once, without redispatch, when already on the main thread. The
        // caller suspends until publishing finishes.
        withContext(Dispatchers.Main.immediate) {
            PublishExternalMediaItems(
                viewModel = viewModel,
                epoch = epoch,
                indexed = indexed,
                snapshot = snapshot,
                publishedExternalCount = publishedExternalCount,
            ).invoke()
        }
    }
}
