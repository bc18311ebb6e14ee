/*
 * Hosts a shared Compose group header inside an existing path header card, replacing the card's
 * first row while keeping the card's TextViews as style sources. Callers set title, path, count
 * and collapsed, which are Compose snapshot state, so each assignment recomposes the header. Each
 * recomposition reads colour, text size and typeface from those TextViews through textStyleOf.
 * Clicks on the header or on the arrow both run whatever onToggle holds at that moment.
 */
package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import app.iso.gk.R
import app.iso.gk.databinding.CardPathHeaderBinding
import app.obvoto.shared.controls.PathGroupHeader

/**
 * Shared [PathGroupHeader] embedded in a path header card. Replaces the card's
 * first row with a [ComposeView] whose text styles are taken from the card's
 * own TextViews.
 */
class SharedPathGroupHeader(b: CardPathHeaderBinding) {
    /**
     * Kept only to read colour, size and typeface at composition time, not to display text.
     */
    private val nameStyle = b.txtPathName
    private val pathStyle = b.txtFullPath
    private val countStyle = b.txtPathCount

    /**
     * Snapshot-backed, so setting any of these four from the view holder triggers recomposition of
     * the header.
     */
    var title: String by mutableStateOf("")
    var path: String? by mutableStateOf(null)
    var count: Int by mutableIntStateOf(0)
    var collapsed: Boolean by mutableStateOf(false)
    /**
     * A plain field, not state: the click lambdas call it when tapped, so reassigning it takes
     * effect without recomposing.
     */
    var onToggle: () -> Unit = {}

    init {
        // The card's first row is swapped for the ComposeView at the same position.
        b.root.removeView(b.root.getChildAt(0))
        // Index 0 puts the header back where the removed row was; the params are LinearLayout
        // ones, matching full width and wrapping height.
        b.root.addView(ComposeView(b.root.context).apply {
            id = View.generateViewId()
            // Disposes the composition when the view leaves the window or its pooling container,
            // such as a RecyclerView, releases it.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                // Needed by textStyleOf to turn the TextViews' pixel sizes into sp.
                val density = LocalDensity.current
                // Count is passed as a string, and the arrow's description reads, for example,
                // "Expand Trips" when collapsed is true and title is "Trips".
                PathGroupHeader(
                    name = title,
                    path = path,
                    count = count.toString(),
                    titleStyle = textStyleOf(density, nameStyle),
                    pathStyle = textStyleOf(density, pathStyle),
                    countStyle = textStyleOf(density, countStyle),
                    onClick = { onToggle() },
                    leading = {
                        Icon(
                            painter = painterResource(R.drawable.ic_albums),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color(nameStyle.currentTextColor),
                        )
                        Spacer(Modifier.width(10.dp))
                    },
                    toggle = {
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            painter = painterResource(
                                if (collapsed) R.drawable.ic_arrow_down else R.drawable.ic_arrow_up
                            ),
                            contentDescription =
                                "${if (collapsed) "Expand" else "Collapse"} $title",
                            modifier = Modifier
                                .size(28.dp)
                                .clickable { onToggle() }
                                .padding(3.dp),
                            tint = Color(nameStyle.currentTextColor),
                        )
                    },
                )
            }
        }, 0, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
    }

    /**
     * Converts a TextView's look into a Compose TextStyle; textSize is in pixels, so 42px at
     * density 2.625 with font scale 1 becomes 16sp.
     */
    private fun textStyleOf(density: Density, v: TextView): TextStyle =
        TextStyle(
            color = Color(v.currentTextColor),
            fontSize = with(density) { v.textSize.toSp() },
            fontFamily = FontFamily(v.typeface),
        )

}
