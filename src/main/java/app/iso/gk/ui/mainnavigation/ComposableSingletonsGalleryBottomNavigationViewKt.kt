/*
 * Holds one shared composable lambda that draws the active-operation progress row.
 */
package app.iso.gk.ui.mainnavigation

import androidx.compose.runtime.Composable
import app.iso.gk.utils.ActiveOperationDock

object ComposableSingletonsGalleryBottomNavigationViewKt {
    internal val progressRow: @Composable () -> Unit = {
        ActiveOperationDock.ProgressRow()
    }
}
