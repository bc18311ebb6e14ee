/*
 * Holds the profile avatar sheet's close glyph as one lambda, created once with the object, so
 * callers reuse the same instance.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R

/**
 * Stable cached singletons for [ProfileAvatarSheet]: the 24dp close glyph
 * (`ic_close`).
 */
internal object ProfileAvatarSheetSingletons {
    /**
     * Takes no click handler; the host attaches any action.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }
}
