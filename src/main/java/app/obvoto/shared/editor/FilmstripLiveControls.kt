/*
 * Groups the callbacks for filmstrip handle drags and seek gestures.
 */
package app.obvoto.shared.editor

class FilmstripLiveControls(
    val onHandleStart: () -> Unit,
    val onHandleMove: (Int, Float) -> Unit,
    val onHandleEnd: () -> Unit,
    val onSeekStart: () -> Unit,
    val onSeekEnd: () -> Unit
)
