package app.iso.gk.ui.viewer

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import app.iso.gk.model.MediaItemObj

object ViewerMusicNavigation {
    const val PENDING = "viewer.musicPending"
    const val MIXED_MEDIA = "viewer.mixedMusic"
    const val DIRECTION = "viewer.musicDirection"

    fun intent(context: Context, media: MediaItemObj): Intent =
        Intent(context, MusicPlayerActivity::class.java)
            .setDataAndType(media.uri, media.mimeType ?: "audio/*")
            .putExtra("MediaKey", media as Parcelable)
            .putExtra(MIXED_MEDIA, true)
}
