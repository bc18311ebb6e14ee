/*
 * Swaps the row inflated in an album list card for a ComposeView that draws the same row through
 * BrowseListLayout and AlbumListSummary. The thumbnail's container View is moved into the
 * composition through AndroidView. The name and details TextViews leave the view tree but still
 * supply colour, size and typeface for the Compose text. Setting the state-backed properties
 * redraws the row, and clicks are passed on to the binding root so its existing listeners still
 * fire.
 */
package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumListBinding
import app.obvoto.shared.controls.AlbumListSummary
import app.obvoto.shared.controls.BrowseListLayout
import com.google.android.material.color.MaterialColors

internal class SharedAlbumListSummary(b: CardAlbumListBinding, private val actions: SharedAlbumActions) {
    /**
     * The parent of this panel is the row that init removes from the root.
     */
    private val panel = b.txtName.parent as LinearLayout
    /**
     * The thumbnail's parent group, not the thumbnail view itself, is what gets hosted inside
     * Compose.
     */
    private val thumbnail = b.thumbnail.parent as ViewGroup
    private val heading = b.txtName
    private val secondary = b.txtDetails
    /**
     * These are Compose state, so writing any of them from outside makes the row recompose.
     */
    var title by mutableStateOf("")
    var path by mutableStateOf("")
    var detail by mutableStateOf("")
    var photos by mutableIntStateOf(0)
    var videos by mutableIntStateOf(0)
    var selected by mutableStateOf(false)
    /**
     * When true, the row gains 48dp of bottom padding and the labels drop their 36dp end padding.
     */
    var trackActions by mutableStateOf(false)

    init {
        // Replace the inflated row with a Compose layout that hosts the existing thumbnail view.
        val row = panel.parent as ViewGroup
        // The container must be detached first, because a View can have only one parent when
        // AndroidView adds it.
        row.removeView(thumbnail)
        // The removed row still holds the text views, which are kept only so their styles can be
        // read.
        b.root.removeView(row)
        // Index 0 places the ComposeView before any other children of the root, and -1 means
        // match_parent in both directions.
        b.root.addView(
            ComposeView(b.root.context).apply {
                id = View.generateViewId()
                // The composition is disposed when the view detaches from the window or is
                // released from a RecyclerView pool.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    val density = LocalDensity.current
                    val bottomPadding = if (trackActions) 48.dp else 0.dp
                    val selectionTint = MaterialColors.getColor(b.root, R.attr.colorPrimary)
                    BrowseListLayout(
                        modifier = Modifier.fillMaxSize(),
                        onClick = { b.root.performClick() },
                        onLongClick = { b.root.performLongClick() },
                        contentPadding = PaddingValues(bottom = bottomPadding),
                        selected = selected,
                        selectionColor = if (selected) Color(selectionTint).copy(alpha = .35f) else Color.Transparent,
                        bottomContent = actions.bottom,
                        thumbnail = { AndroidView(factory = { thumbnail }, modifier = Modifier.size(80.dp)) },
                        labels = { modifier ->
                            AlbumListSummary(title, path, detail, photos, videos, textStyleOf(density, heading), textStyleOf(density, secondary),
                                modifier.padding(end = if (trackActions) 0.dp else 36.dp),
                            ) { photo, iconModifier ->
                                Icon(painterResource(if (photo) R.drawable.ic_photo else R.drawable.ic_video), null, iconModifier, Color(secondary.currentTextColor))
                            }
                        },
                    ) { actions.Content() }
                }
            },
            0,
            FrameLayout.LayoutParams(-1, -1),
        )
    }

    /**
     * textSize is in pixels, so it is converted with the density, for example 42px at density
     * 2.625 and font scale 1 gives 16sp.
     */
    private fun textStyleOf(density: Density, v: TextView): TextStyle = TextStyle(color = Color(v.currentTextColor), fontSize = density.run { v.textSize.toSp() }, fontFamily = FontFamily(v.typeface))
}
