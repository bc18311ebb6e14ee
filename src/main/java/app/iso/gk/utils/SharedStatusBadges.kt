/*
 * Replaces four native badge views with one Compose overlay that lays them out through
 * StatusBadgeLayout and draws the selection and status badges in Compose. The constructor captures
 * each view's size and margins, detaches the views and adds a ComposeView to their former parent.
 * The composition reads view visibility directly, so callers change state through show() (or
 * storageOffset), which bumps a snapshot state value to force recomposition. The original views
 * are re-hosted inside the composition with AndroidView, and their own drawables are cleared where
 * Compose draws the badge instead.
 */
package app.iso.gk.utils

import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.isVisible
import app.iso.gk.R
import app.obvoto.shared.controls.RoundStatusBadge
import app.obvoto.shared.controls.SelectionBadge
import app.obvoto.shared.controls.StatusBadgeLayout
import com.google.android.material.color.MaterialColors

class SharedStatusBadges(
    private val circle: View,
    private val favorite: View,
    private val pin: View,
    private val sd: View,
    private val albumStorage: (@Composable () -> Unit)? = null
) {
    /**
     * Index order circle=0, favorite=1, pin=2, sd=3 is what sizeOf and margins[...] rely on.
     */
    private val views = listOf(circle, favorite, pin, sd)
    /**
     * Sizes and margins are read here, before init swaps in new LayoutParams, so they keep the
     * original XML values.
     */
    private val sizes = views.map { it.layoutParams.width to it.layoutParams.height }
    /**
     * Holds the original params objects, which later layoutParams replacement does not affect.
     */
    private val margins = views.map { it.layoutParams as ViewGroup.MarginLayoutParams }
    private var revision by mutableIntStateOf(0)
    /**
     * Added in pixels to the storage badge's top margin; being state, setting it repositions the
     * badge.
     */
    var storageOffset by mutableIntStateOf(0)

    init {
        val parent = circle.parent as ViewGroup
        // MATCH_PARENT params let each view fill the slot that StatusBadgeLayout gives it.
        views.forEach { parent.removeView(it); it.layoutParams = ViewGroup.LayoutParams(-1, -1) }
        parent.addView(ComposeView(parent.context).apply {
            id = View.generateViewId()
            // 14dp converted to pixels.
            elevation = 14 * resources.displayMetrics.density
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                // Read so that show() triggers a recomposition with the new view visibilities
                revision
                val density = LocalDensity.current
                // Favorite wins over pin, matching show(), which hides pin whenever favorite is
                // visible.
                val status = if (favorite.isVisible) favorite else pin
                StatusBadgeLayout(
                    selecting = circle.isVisible,
                    hasStatus = status.isVisible,
                    selectionSize = density.sizeOf(0),
                    statusSize = if (status == favorite) density.sizeOf(1) else density.sizeOf(2),
                    storageSize = if (sd.isVisible) density.sizeOf(3) else DpSize.Zero,
                    selectionStart = density.px(margins[0].marginStart),
                    statusStart = density.px(margins[1].marginStart),
                    storageEnd = density.px(margins[3].marginEnd),
                    selectionTop = density.px(margins[0].topMargin),
                    statusTop = density.px(margins[1].topMargin),
                    storageTop = density.px(margins[3].topMargin + storageOffset),
                    selection = {
                        Box(Modifier.fillMaxSize()) {
                            SelectionBadge(circle.isSelected,
                                Color(MaterialColors.getColor(circle, R.attr.colorPrimary)), Modifier.fillMaxSize())
                            // Hosts the circle view on top with its drawable cleared, so only
                            // SelectionBadge paints the mark.
                            NativeBadge(circle, selectionOnly = true)
                        }
                    },
                    status = { key(status.id) { StatusIcon(status) } },
                    storage = { if (sd.isVisible) albumStorage?.invoke() ?: NativeBadge(sd) }
                )
            }
        }, ViewGroup.LayoutParams(-1, -2))
    }

    /**
     * Converts the captured pixel width and height to Dp.
     */
    private fun Density.sizeOf(index: Int) = DpSize(sizes[index].first.toDp(), sizes[index].second.toDp())

    /**
     * Negative margins clamp to zero, e.g. -4px gives 0.dp.
     */
    private fun Density.px(value: Int) = value.coerceAtLeast(0).toDp()

    @Composable
    private fun StatusIcon(view: View) {
        val image = view as android.widget.ImageView
        // Uses the tint for the view's current drawable state, falling back to white when no tint
        // list is set.
        val tint = image.imageTintList?.let { it.getColorForState(image.drawableState, it.defaultColor) } ?: Color.White.toArgb()
        val icon = when {
            view == pin -> R.drawable.ic_pin
            view.id == R.id.favoriteBadge -> R.drawable.ic_action_favorite
            else -> R.drawable.ic_favorites
        }
        Box(Modifier.fillMaxSize()) {
            RoundStatusBadge(colorResource(R.color.media_circle_scrim), modifier = Modifier.fillMaxSize(), inset = with(LocalDensity.current) { view.paddingLeft.toDp() }) {
                Icon(painterResource(icon), null, Modifier.fillMaxSize(), Color(tint))
            }
            // The native view stays in the hierarchy but its image and background are cleared,
            // leaving the Compose badge as what is seen.
            AndroidView(
                factory = { (image.parent as? ViewGroup)?.removeView(image); image },
                modifier = Modifier.fillMaxSize(),
                update = { image.setImageDrawable(null); image.background = null }
            )
        }
    }

    @Composable
    private fun NativeBadge(view: View, selectionOnly: Boolean = false) {
        AndroidView(
            factory = { (view.parent as? ViewGroup)?.removeView(view); view }, modifier = Modifier.fillMaxSize(),
            update = { if (selectionOnly) (it as? android.widget.ImageView)?.setImageDrawable(null) }
        )
    }

    fun show(isFavorite: Boolean, isPinned: Boolean) {
        favorite.visibility = if (isFavorite) View.VISIBLE else View.GONE
        // Example: isFavorite=true, isPinned=true leaves favorite VISIBLE and pin GONE.
        pin.visibility = if (isPinned && !isFavorite) View.VISIBLE else View.GONE
        // The write invalidates the composition; withoutReadObservation keeps the increment's read
        // from being recorded by any active observer.
        Snapshot.withoutReadObservation { revision++ }
    }
}
