/*
 * Builds a row of icon buttons in the grouped menu's column by hosting a Compose `IconActionRow`
 * inside a `ComposeView`. Each action is a triple of label, icon resource and integer id. The id,
 * turned into a string, keys both the row entries and a map of icon bitmaps drawn once up front,
 * and is turned back into an Int when a tap reaches `onAction`.
 */
package app.iso.gk.ui.offcanvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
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
import app.obvoto.shared.controls.IconActionEntry
import app.obvoto.shared.controls.IconActionRow
import com.google.android.material.color.MaterialColors

/**
 * Renders quick actions as a Compose icon-action row appended to the grouped menu, with the given
 * enabled state.
 */
internal object SharedViewerQuickActions {
    fun add(
        menu: GroupedMenuUi,
        actions: List<Triple<String, Int, Int>>,
        enabled: Boolean,
        onAction: (Int) -> Unit,
    ) {
        val context = menu.context
        // This TextView is never added to a layout; it only supplies the default text colour, the
        // size (12sp, read back in pixels and turned into sp again in the style) and the typeface.
        val label = TextView(context).apply { textSize = 12f }
        val tint = Color(MaterialColors.getColor(menu.column, R.attr.colorPrimary))
        val iconFallbacks = run {
            // Converts 32dp to pixels, rounded to the nearest pixel: at density 2.625 this is 84 +
            // 0.5 = 84.5, which truncates to 84.
            val sizePx = (32 * context.resources.displayMetrics.density + 0.5f).toInt()
            // Keyed by the id string, so a duplicate id keeps only the last bitmap. `checkNotNull`
            // throws if the resource yields no drawable, and `mutate` keeps the white tint off
            // other users of that drawable.
            actions.associate { (_, iconRes, id) ->
                val drawable = checkNotNull(AppCompatResources.getDrawable(context, iconRes)).mutate()
                // Draw white so the Compose tint filter colours the icon.
                drawable.setTint(android.graphics.Color.WHITE)
                val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                drawable.setBounds(0, 0, sizePx, sizePx)
                drawable.draw(Canvas(bitmap))
                id.toString() to bitmap.asImageBitmap()
            }
        }
        val column = menu.column
        column.addView(
            ComposeView(context).apply {
                tag = "quickActions"
                // Disposes the composition once the view leaves the window.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    val density = LocalDensity.current
                    val entries = actions.mapIndexed { _, (ariaLabel, _, id) ->
                        IconActionEntry(id.toString(), ariaLabel)
                    }
                    // Keeping the same lambda until `onAction` changes avoids handing the row a
                    // new callback on each recomposition.
                    val content = remember(onAction) {
                        { id: String -> onAction(id.toInt()) }
                    }
                    // Each entry finds its prebuilt white bitmap by id, and the `colorPrimary`
                    // tint recolours it.
                    IconActionRow(
                        entries = entries,
                        onAction = content,
                        style = TextStyle(
                            color = Color(label.currentTextColor),
                            fontSize = with(density) { label.textSize.toSp() },
                            fontFamily = FontFamily(label.typeface),
                        ),
                        enabled = enabled,
                    ) { entry, itemModifier ->
                        Image(
                            bitmap = checkNotNull(iconFallbacks[entry.id]),
                            contentDescription = null,
                            modifier = itemModifier,
                            colorFilter = ColorFilter.tint(tint),
                        )
                    }
                }
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )
    }
}
