/*
 * Waits for loadVideoFilmstrip to decode timeline frames at the strip's current width and height,
 * then publishes them as Compose bitmaps in the thumbnails state.
 */
package app.iso.gk.ui.edit

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntSize
import app.iso.gk.ui.edit.video.loadVideoFilmstrip

/** Фоновая загрузка кадров таймлайна в состояние. */
internal suspend fun VideoEditActivity.loadTrimFilmstrip(
    uri: Uri, path: String?, stripSize: MutableState<IntSize>,
    thumbnails: MutableState<List<ImageBitmap?>>
) {
    // The strip size is read once here, so a later resize does not reload the frames.
    val frames = loadVideoFilmstrip(
        applicationContext,
        uri,
        path, stripSize.value.width, stripSize.value.height
    )
    // Null frames stay null, so each slot keeps its position in the list.
    thumbnails.value = frames.map { it?.asImageBitmap() }
}
