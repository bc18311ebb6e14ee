/*
 * Effect cleanup that passes the first element of the held pair to the ads object's recycle call
 * on disposal.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.runtime.DisposableEffectResult
import app.iso.gk.ui.viewer.GridNativeAds

internal class BatchStripDisposable(
    private val ads: GridNativeAds,
    private val holder: Pair<GridNativeAds.Holder, *>,
) : DisposableEffectResult {
    override fun dispose() {
        ads.recycle(holder.first)
    }
}
