package app.iso.gk.ui.viewer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.iso.gk.ui.custom.SquareMediaLayout

/**
 * The single tile height shared by grid cards and native ad tiles.
 * SquareMediaLayout takes it through setFixedHeight; other views take it
 * through their layoutParams.
 */
object GridAdTileSize {

    const val HEIGHT_DP = 360

    /**
     * At density 2.0 this is 720 px. Any fraction is dropped.
     */
    fun pixels(context: Context): Int =
        (HEIGHT_DP * context.resources.displayMetrics.density).toInt()

    /**
     * With [tall] (the default) the view gets the fixed tile height; otherwise
     * its height wraps its content and a SquareMediaLayout's fixed height is
     * cleared. Either way the view gets a one-dp margin on every side.
     */
    fun apply(view: View, tall: Boolean = true) {
        if (view is SquareMediaLayout) view.fixedHeight = if (tall) pixels(view.context) else 0
        val params = view.layoutParams
        params.height = if (tall) pixels(view.context) else ViewGroup.LayoutParams.WRAP_CONTENT
        if (params is ViewGroup.MarginLayoutParams) {
            // The gap is truncated to whole pixels, so it is 2 px at density 2.75 and 0 px below
            // density 1.
            val gap = (view.context.resources.displayMetrics.density).toInt()
            params.setMargins(gap, gap, gap, gap)
            // Relative margins are set too, so start and end match left and right in either layout
            // direction.
            params.marginStart = gap
            params.marginEnd = gap
        }
        view.layoutParams = params
    }
}
