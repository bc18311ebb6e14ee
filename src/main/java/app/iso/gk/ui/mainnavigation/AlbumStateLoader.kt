/*
 * Wraps AlbumMetadataOwner.snapshot as a suspending callable, so callers can get album metadata
 * state using only the application context held here.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.utils.AlbumMetadataOwner
import app.iso.gk.utils.AlbumMetadataState
import kotlinx.coroutines.CoroutineScope

internal class AlbumStateLoader(
    private val appContext: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope): AlbumMetadataState = AlbumMetadataOwner.snapshot(appContext)
}
