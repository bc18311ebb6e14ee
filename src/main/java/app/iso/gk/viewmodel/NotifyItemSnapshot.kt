package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj

import kotlin.jvm.internal.Ref
import kotlin.math.max

internal suspend fun notifyItemSnapshot(
    mediaItems: List<MediaItemObj>,
    nextSnapshotSize: Ref.LongRef,
    onSnapshot: suspend (List<MediaItemObj>) -> Unit
) {
    // Fires only on an exact size match, so a size stepped past is missed.
    if (mediaItems.size.toLong() != nextSnapshotSize.element) return
    // Snapshot threshold doubles each time, starting at no less than 512 items
    nextSnapshotSize.element = max(
        512L,
        nextSnapshotSize.element * 2
    )
    onSnapshot(mediaItems.toList())
}
