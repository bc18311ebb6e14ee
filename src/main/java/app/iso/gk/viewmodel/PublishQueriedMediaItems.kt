/*
 * Sends the queried item ids to the media access gate with the query epoch and the current access
 * signature. It does this only while that epoch is still allowed to publish.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.visualMediaAccessSignature

internal suspend fun LibraryViewModel.publishQueriedMediaItems(
    queryEpoch: Long,
    mediaItems: List<MediaItemObj>
) {
    if (!accessPublicationAllowed(queryEpoch)) return
    mediaAccessGate.admitQueried(
        token = queryEpoch,
        currentSignature = visualMediaAccessSignature(app),
        ids = mediaItems.map(MediaItemObj::id)
    )
}
