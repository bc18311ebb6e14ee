/*
 * Publishes the indexed items followed by one external snapshot, but only while the epoch still
 * allows it.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import kotlin.jvm.internal.Ref

internal class PublishExternalMediaItems(
    private val viewModel: LibraryViewModel,
    private val epoch: Long,
    private val indexed: List<MediaItemObj>,
    private val snapshot: List<MediaItemObj>,
    private val publishedExternalCount: Ref.IntRef,
) {
    suspend operator fun invoke() {
        if (!viewModel.accessPublicationAllowed(epoch)) return
        val allItems = indexed + snapshot
        viewModel.publishMediaItems(allItems)
        // Set only after publishing, so a refused epoch leaves the previous count in place.
        publishedExternalCount.element = snapshot.size
    }
}
