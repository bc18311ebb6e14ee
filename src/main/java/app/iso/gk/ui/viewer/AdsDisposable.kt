/*
 * Recycles a native ad holder through GridNativeAds when its owning Compose effect is disposed.
 */
package app.iso.gk.ui.viewer

import androidx.compose.runtime.DisposableEffectResult

private class AdsDisposable(
    private val ads: GridNativeAds,
    private val holder: GridNativeAds.Holder,
) : DisposableEffectResult {
    override fun dispose() {
        ads.recycle(holder)
    }
}
