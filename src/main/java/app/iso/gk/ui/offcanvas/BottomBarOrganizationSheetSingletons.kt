/*
 * Holds two fixed 24dp icons for the bottom bar organisation sheet as lambdas created once with
 * the object, so each caller reuses the same instances.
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
 * Stable cached singletons for [BottomBarOrganizationSheet]: the drag handle
 * glyph (`ic_drag_handle`) and the 24dp close glyph (`ic_close`).
 */
internal object BottomBarOrganizationSheetSingletons {
    /**
     * With a null content description, screen readers do not announce the handle.
     */
    val dragHandleIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_drag_handle),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }

    /**
     * Draws only the glyph and takes no click handler, so any action has to be attached by the
     * caller.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }
}
