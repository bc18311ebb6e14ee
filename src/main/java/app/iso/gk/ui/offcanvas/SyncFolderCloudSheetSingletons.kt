package app.iso.gk.ui.offcanvas

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import app.iso.gk.R

/**
 * Stable cached singletons for the sync folder cloud sheet: the
 * `ic_sync_cloud` header glyph and the `ic_check` checkmark glyph.
 */
internal object SyncFolderCloudSheetSingletons {
    /**
     * No size modifier is given, so the Icon takes the drawable's intrinsic size.
     */
    val checkIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_check),
            contentDescription = null
        )
    }
    /**
     * Like checkIcon, this is unsized and has no content description.
     */
    val syncCloudIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_sync_cloud),
            contentDescription = null
        )
    }
}
