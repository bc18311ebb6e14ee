/*
 * Rebuilds a card row in Compose while keeping its existing thumbnail view and the look of its
 * text labels. The constructor moves the thumbnail container into an AndroidView, drops the old
 * label row and adds a ComposeView in its place. Callers then assign title, path and detail, which
 * are Compose state, so each write redraws the labels instead of touching any TextView.
 */
package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.databinding.CardMediaListBinding
import app.obvoto.shared.controls.BrowseListLayout
import app.obvoto.shared.controls.FileEntryLabels

class SharedMediaListSummary(binding: CardMediaListBinding) {
    /**
     * This is the container around binding.thumbnail, not the image view, so whatever it holds
     * moves into Compose with it.
     */
    private val thumbnail = binding.thumbnail.parent as ViewGroup
    private val heading = binding.txtName
    private val location = binding.txtLocation
    private val details = binding.txtDetails

    /**
     * Reading these inside the labels lambda subscribes it, so assigning a new value recomposes
     * only the labels.
     */
    var title by mutableStateOf("")
    var path by mutableStateOf("")
    var detail by mutableStateOf("")

    init {
        // Detach the inflated row and re-host the thumbnail and labels in a Compose layout.
        (heading.parent as LinearLayout).apply {
            (parent as ViewGroup).let {
                // A view can be attached to only one parent, so the container must leave this row
                // before the AndroidView factory hands it to Compose.
                it.removeView(thumbnail)
                // Removing the row takes heading, location and details off screen; after this they
                // serve only as style sources for textStyle.
                binding.root.removeView(it)
            }

            binding.root.addView(
                ComposeView(binding.root.context).apply {
                    id = View.generateViewId()
                    // This disposes the composition when the view leaves the window or a
                    // RecyclerView pool releases it, not on every recycle.
                    setViewCompositionStrategy(
                        ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
                    )

                    setContent {
                        val density = LocalDensity.current

                        BrowseListLayout(
                            modifier = Modifier.fillMaxSize(),
                            onClick = { binding.root.performClick() },
                            onLongClick = { binding.root.performLongClick() },
                            thumbnail = {
                                AndroidView(
                                    factory = { thumbnail },
                                    modifier = Modifier.size(80.dp),
                                )
                            },
                            labels = { modifier ->
                                FileEntryLabels(
                                    title = title,
                                    detail = detail,
                                    titleStyle = textStyle(density, heading),
                                    detailStyle = textStyle(density, details),
                                    modifier = modifier,
                                    path = path,
                                    pathStyle = textStyle(density, location),
                                )
                            },
                        )
                    }
                },
                0,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
            )
        }
    }

    /**
     * Copies a TextView's colour, typeface and pixel size into a Compose style; for example, 42 px
     * at density 2.625 with font scale 1 becomes 16 sp.
     */
    private fun textStyle(density: Density, view: TextView) = with(density) {
        TextStyle(
            color = Color(view.currentTextColor),
            fontSize = view.textSize.toSp(),
            fontFamily = FontFamily(view.typeface),
        )
    }
}
