/*
 * Moves the binding's player, photo and touch-zone views into a ViewerMediaLayers composable, with
 * player and photo as media content and touch zones as gesture content. It inserts the hosting
 * ComposeView as root's first child, under the remaining children, and returns it.
 */
package app.iso.gk.ui.viewer

import android.view.View
import android.widget.RelativeLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.databinding.ActivityVideoPlayerBinding
import app.obvoto.shared.screens.ViewerMediaLayers

fun ActivityVideoPlayerBinding.installMediaLayers(): View {
    // These views are detached first because their AndroidView factories hand them to Compose,
    // which needs views without a parent.
    root.removeView(playerView)
    root.removeView(photoView)
    root.removeView(touchZones)
    return ComposeView(root.context).apply {
        // The composition is kept until the view tree's lifecycle is destroyed, not just until the
        // view is detached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            ViewerMediaLayers(
                media = {
                    AndroidView(
                        factory = { playerView },
                        modifier = Modifier.fillMaxSize(),
                    )
                    AndroidView(
                        factory = { photoView },
                        modifier = Modifier.fillMaxSize(),
                    )
                },
                gestures = {
                    AndroidView(
                        factory = { touchZones },
                        modifier = Modifier.fillMaxSize(),
                    )
                },
            )
        }
    }.also { layers ->
        root.addView(
            layers,
            0,
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT),
        )
    }
}
