/*
 * Swaps an ImageView in its parent for a ComposeView that draws a MediaPlayIndicator on a scrim
 * colour, keeping the image view's id, visibility, slot index and layout params. The swap happens
 * in the constructor, so the source must already sit inside a ViewGroup. The source's left padding
 * becomes the indicator's padding, and visible shows or hides the host.
 */
package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import app.iso.gk.R
import app.obvoto.shared.controls.MediaPlayIndicator
import kotlin.math.max

class SharedPlayIndicator(source: ImageView) {
    /**
     * Kept in pixels and turned into dp inside the composition with the current density.
     */
    private val inset = source.paddingLeft
    val view = ComposeView(source.context)

    /**
     * Hiding uses GONE, so a hidden indicator gives up its layout space.
     */
    var visible: Boolean
        get() = view.visibility == View.VISIBLE
        set(value) { view.visibility = if (value) View.VISIBLE else View.GONE }

    init {
        // Replaces the source image view in its parent with a Compose host of the same size
        val parent = source.parent as ViewGroup
        val index = parent.indexOfChild(source)
        val params = source.layoutParams
        // WRAP_CONTENT is fixed to the drawable's size plus padding, or the minimum width if that
        // is larger. For example, a 24px drawable with 8px padding on each side gives 40px. These
        // params are the source's own object and are then handed to the host.
        if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.width = max(source.minimumWidth, (source.drawable?.intrinsicWidth ?: 0) + source.paddingLeft + source.paddingRight)
        }
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.height = max(source.minimumHeight, (source.drawable?.intrinsicHeight ?: 0) + source.paddingTop + source.paddingBottom)
        }
        parent.removeView(source)

        view.id = source.id
        view.visibility = source.visibility
        // The composition is disposed when the host leaves the window or its RecyclerView pool.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        view.setContent {
            val density = LocalDensity.current
            val padding = with(density) { inset.toDp() }
            MediaPlayIndicator(
                background = colorResource(R.color.media_circle_scrim),
                modifier = Modifier.fillMaxSize(),
                padding = padding,
            ) {}
        }
        parent.addView(view, index, params)
    }
}
