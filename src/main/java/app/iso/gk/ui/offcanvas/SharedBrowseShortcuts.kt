/*
 * Appends a full-width Compose row of shortcuts to a LinearLayout, one per entry in `actions`.
 * Each entry is a label, a drawable resource id and a click handler. Icons are rasterized once
 * into 32dp bitmaps before composition. Each label is paired with a detail string looked up by
 * that label. Tapping the item at an index runs the handler at that index. Label and detail styles
 * are read from unattached TextViews so they follow the theme, and the detail text is drawn at 75%
 * opacity.
 */
package app.iso.gk.ui.offcanvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.BrowseShortcut
import app.obvoto.shared.controls.BrowseShortcutRow
import com.google.android.material.color.MaterialColors

/**
 * Shared browse short-cut row.
 */
internal object SharedBrowseShortcuts {
    /**
     * The order of `actions` sets the index shared by the icons, the model entries and onSelect,
     * so the three stay aligned. A label missing from `details` gets an empty detail, and
     * duplicate labels get the same detail.
     */
    fun add(
        parent: LinearLayout,
        actions: List<Triple<String, Int, () -> Unit>>,
        details: Map<String, String>,
    ) {
        val context = parent.context
        val labelStyle = TextView(context).apply { textSize = 12f }
        val detailStyle = TextView(context).apply { textSize = 11f }
        // The primary color is resolved once from the parent's theme and used as the tint for
        // every icon image.
        val primary = MaterialColors.getColor(parent, R.attr.colorPrimary)
        // checkNotNull throws if a resource id yields no drawable. mutate() keeps setTint from
        // affecting other drawables that share the same constant state.
        val icons = actions.map { (_, iconRes, _) ->
            val drawable = checkNotNull(AppCompatResources.getDrawable(context, iconRes)).mutate()
            // white; the composed image applies the primary tint
            drawable.setTint(-1)
            // This rounds 32dp to the nearest pixel. At density 1.33, 42.56 plus 0.5 gives 43.06,
            // which truncates to 43.
            val px = (32f * context.resources.displayMetrics.density + 0.5f).toInt()
            val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, px, px)
            // Drawing now fixes each icon's pixels, so recompositions reuse these bitmaps instead
            // of loading the drawables again.
            drawable.draw(Canvas(bitmap))
            bitmap.asImageBitmap()
        }
        // The row takes the parent's full width and wraps its height, and it is added after any
        // existing children.
        parent.addView(
            ComposeView(context).apply {
                id = View.generateViewId()
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    val density = LocalDensity.current
                    // The model is rebuilt on every composition of this content from the same
                    // labels and details.
                    val model = actions.map { (label, _, _) ->
                        BrowseShortcut(label, details[label].orEmpty())
                    }
                    val left = TextStyle(
                        color = Color(labelStyle.currentTextColor),
                        fontSize = with(density) { labelStyle.textSize.toSp() },
                        fontFamily = FontFamily(labelStyle.typeface),
                    )
                    val right = TextStyle(
                        color = Color(detailStyle.currentTextColor).copy(alpha = 0.75f),
                        fontSize = with(density) { detailStyle.textSize.toSp() },
                        fontFamily = FontFamily(detailStyle.typeface),
                    )
                    // Keyed on `actions`, the same handler is kept across recompositions. An index
                    // outside `actions` throws IndexOutOfBoundsException.
                    val onSelect = remember(actions) { { index: Int -> actions[index].third() } }
                    BrowseShortcutRow(model, left, right, onSelect) { index, modifier ->
                        Image(
                            bitmap = icons[index],
                            contentDescription = null,
                            modifier = modifier,
                            colorFilter = ColorFilter.tint(Color(primary)),
                        )
                    }
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }
}
