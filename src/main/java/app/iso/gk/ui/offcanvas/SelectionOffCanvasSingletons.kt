/*
 * Holds the selection panel's close glyph as one lambda, created once with the object, so each
 * recomposition receives the same instance.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.ui.galleryActionPainter

/**
 * Stable cached singletons for [SelectionOffCanvas]: the 24dp close glyph,
 * loaded through [galleryActionPainter].
 */
internal object SelectionOffCanvasSingletons {
    /**
     * The painter comes from galleryActionPainter rather than painterResource, unlike the other
     * sheets' close icons.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = galleryActionPainter(R.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }
}
