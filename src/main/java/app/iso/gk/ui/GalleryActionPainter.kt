/*
 * Chooses the painter for a gallery action icon: the three delete and recycle-bin drawables are
 * passed through trashPainter, and every other id is returned unchanged.
 */
package app.iso.gk.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import app.iso.gk.R
import app.obvoto.shared.controls.trashPainter

@Composable
fun galleryActionPainter(id: Int): Painter {
    val icon = painterResource(id)
    return when (id) {
        R.drawable.ic_delete, R.drawable.ic_recycle_bin, R.drawable.ic_viewer_delete -> trashPainter(icon)
        else -> icon
    }
}
