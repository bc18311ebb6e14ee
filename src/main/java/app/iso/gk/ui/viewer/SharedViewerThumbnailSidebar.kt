/*
 * Hosts a Compose-based thumbnail sidebar inside a classic Android FrameLayout. install records
 * the toolbar's layout size, links the toolbar to the thumbnail strip, and builds a ComposeView
 * that hands both Android views to ViewerThumbnailSidebar through AndroidView. sizeTo then resizes
 * this container, using the height recorded by install as its collapsed height, so install should
 * run first.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import app.obvoto.shared.screens.ViewerThumbnailSidebar

internal class SharedViewerThumbnailSidebar constructor(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    /**
     * Pixel height copied from the toolbar's layout params in install; it stays 0 until then, so
     * an earlier collapsed sizeTo would give zero height.
     */
    private var toolbarHeight: Int = 0

    fun install(
        toolbar: SharedViewerThumbnailToolbar,
        thumbnails: SharedViewerThumbnailStrip,
        overlayToolbar: Boolean = false,
    ) {
        // Raw layout-param pixel values, read before the toolbar is placed in the composition and
        // converted to dp inside it.
        val toolbarWidth = toolbar.layoutParams.width
        toolbarHeight = toolbar.layoutParams.height
        // Disposing the old composition and removing old views lets install be called again without
        // stacking a second ComposeView.
        (getChildAt(0) as? ComposeView)?.disposeComposition()
        removeAllViews()
        toolbar.strip = thumbnails
        addView(
            ComposeView(context).apply {
                // Keeps the composition across detach and reattach, disposing it only when the
                // view tree's lifecycle is destroyed.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
                )
                setContent {
                    val density = LocalDensity.current
                    val toolbarHeightDp = with(density) { toolbarHeight.toDp() }
                    // An overlaid toolbar keeps its own width; otherwise it spans the sidebar.
                    val toolbarModifier = if (overlayToolbar) {
                        Modifier.width(with(LocalDensity.current) { toolbarWidth.toDp() })
                    } else {
                        Modifier.fillMaxWidth()
                    }.height(toolbarHeightDp)

                    ViewerThumbnailSidebar(
                        overlayToolbar = overlayToolbar,
                        toolbar = {
                            AndroidView(
                                factory = { toolbar },
                                modifier = toolbarModifier,
                            )
                        },
                        thumbnails = {
                            AndroidView(
                                factory = { thumbnails },
                                modifier = Modifier.fillMaxSize(),
                            )
                        },
                    )
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    fun sizeTo(width: Int, expanded: Boolean) {
        // Expanded fills the parent's height; collapsed leaves only the toolbar's height.
        val height = if (expanded) LayoutParams.MATCH_PARENT else toolbarHeight
        val params = layoutParams
        // An unchanged size returns early without reassigning layoutParams, which would request a
        // new layout. For example, with toolbarHeight 56, sizeTo(200, false) sets 200 by 56, and
        // repeating the call changes nothing.
        if (params.width == width && params.height == height) return
        params.width = width
        params.height = height
        layoutParams = params
    }
}
