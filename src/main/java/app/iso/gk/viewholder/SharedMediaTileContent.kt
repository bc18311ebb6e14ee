/*
 * Re-hosts an existing thumbnail, caption and optional indicator view inside the shared Compose
 * MediaTileContent layout. The constructor does all of the work. It first reads the caption
 * margins and indicator size, then detaches the three views from their parents. Next it inserts a
 * touch-blocking host as the first child of root, and adds a ComposeView that places each view
 * through AndroidView.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import app.obvoto.shared.controls.MediaTileContent

internal class SharedMediaTileContent(
    root: FrameLayout,
    private val thumbnail: View,
    private val caption: View,
    private val indicator: View? = null,
) {
    /**
     * The cast throws if the caption's params do not carry margins.
     */
    private val captionParams = caption.layoutParams as ViewGroup.MarginLayoutParams
    /**
     * Raw pixel values from the params, converted to dp at composition time, for example 48px at
     * density 2 gives 24dp.
     */
    private val indicatorSize = indicator?.let { it.layoutParams.width to it.layoutParams.height }

    init {
        // A view can have only one parent, so each view must be removed before AndroidView
        // attaches it. The cast throws if any of them has no parent.
        listOfNotNull(thumbnail, caption, indicator).forEach { view ->
            (view.parent as ViewGroup).removeView(view)
        }

        val host = SharedMediaTileHost(root.context)
        // At index 0, any other children of root are drawn above the host.
        root.addView(host, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val content = ComposeView(root.context).apply {
            tag = "shared.media.tile.content"
            // Disposes the composition when the view leaves the window or is released from a pool.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                MediaTileContent(
                    modifier = Modifier.fillMaxSize(),
                    thumbnail = { Native(thumbnail, Modifier.fillMaxSize()) },
                    indicator = {
                        indicator?.let { view ->
                            val (width, height) = checkNotNull(indicatorSize)
                            Native(
                                view,
                                Modifier.size(with(density) { width.toDp() }, with(density) { height.toDp() }),
                            )
                        }
                    },
                    caption = {
                        var modifier = with(density) {
                            // Negative margins are clamped to zero for padding, and the top margin
                            // is not applied.
                            Modifier.padding(
                                start = captionParams.marginStart.coerceAtLeast(0).toDp(),
                                end = captionParams.marginEnd.coerceAtLeast(0).toDp(),
                                bottom = captionParams.bottomMargin.coerceAtLeast(0).toDp(),
                            )
                        }
                        if (captionParams.width == MATCH_PARENT) {
                            // Caption widths other than MATCH_PARENT get no width modifier.
                            modifier = modifier.fillMaxWidth()
                        }
                        Native(caption, modifier)
                    },
                )
            }
        }
        host.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /** Hosts an existing view inside the composition. */
    @Composable
    private fun Native(view: View, modifier: Modifier) {
        // Keyed on the view, so recompositions reuse one factory. It ignores the context and
        // returns the existing view instead of inflating a new one.
        val factory = remember(view) {
            { _: Context -> view }
        }
        AndroidView(factory = factory, modifier = modifier)
    }
}
