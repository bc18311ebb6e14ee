/*
 * Runs the view model's external-folder loader and sends each snapshot it reports to one
 * PublishExternalSnapshot, which shares this epoch, the indexed items and the published-count
 * holder.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import kotlin.jvm.internal.Ref

internal class LoadExternalMediaItems(
    private val viewModel: LibraryViewModel,
    private val epoch: Long,
    private val indexed: List<MediaItemObj>,
    private val publishedExternalCount: Ref.IntRef,
) {
    /**
     * Returns whatever loadExternalFolderMediaItems returns.
     */
    suspend operator fun invoke() = viewModel.run {
        val publishSnapshot = PublishExternalSnapshot(
            viewModel = viewModel,
            epoch = epoch,
            indexed = indexed,
            publishedExternalCount = publishedExternalCount,
        )
        loadExternalFolderMediaItems(
            publish = { snapshot -> publishSnapshot(snapshot) },
        )
    }
}
