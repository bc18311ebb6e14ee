/*
 * Groups a video's crop, color filter and audio mode; filterGraph passes the preset's filter type,
 * amount and tint to VideoFilters.graph.
 */
package app.obvoto.shared.editor

import app.iso.gk.utils.VideoFilters

internal data class VideoEdits(
    val crop: PhotoCrop = PhotoCrop.Full,
    val filter: PhotoColorFilter = PhotoColorFilter(),
    val audio: VideoAudioMode = VideoAudioMode.Keep
) {
    fun filterGraph(): String = VideoFilters.graph(
        filter.preset.filterType,
        filter.amount,
        filter.tint
    )
}
