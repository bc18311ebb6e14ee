/*
 * Embeds the shared Compose sync-file options editor in a view-based grouped menu. add appends a
 * ComposeView to the menu's column that hosts Content. Content borrows colors and text styling
 * from the Android theme through an unattached TextView. It keeps the edited options in local
 * Compose state and reports each edit through onChange.
 */
package app.iso.gk.ui.offcanvas

import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.iso.gk.sync.SyncOptions
import app.obvoto.shared.screens.SyncFileOptionsContent
import com.google.android.material.color.MaterialColors

object SyncOptionsUi {
    /**
     * The view is added with width -1 (MATCH_PARENT) and height -2 (WRAP_CONTENT), so it spans the
     * column and is only as tall as its content.
     */
    fun add(menu: GroupedMenuUi, initial: SyncOptions, enabled: Boolean = true, onChange: (SyncOptions) -> Unit) {
        val column = menu.column
        ComposeView(menu.context).apply {
            // The composition is disposed when the view leaves the window, so it doesn't outlive
            // the menu.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent { Content(menu, initial, enabled, onChange) }
        }.also { column.addView(it, LinearLayout.LayoutParams(-1, -2)) }
    }

    @Composable fun Content(
        menu: GroupedMenuUi,
        initial: SyncOptions,
        enabled: Boolean,
        onChange: (SyncOptions) -> Unit,
    ) {
        // This TextView is never laid out and only resolves theme attributes. Setting 16f means
        // 16sp, which is read back later in pixels. It is rebuilt only when a different menu is
        // passed.
        val reference = remember(menu) { TextView(menu.context).apply { textSize = 16f } }
        val colors = lightColorScheme(
            primary = reference.color(R.attr.colorPrimary),
            onPrimary = reference.color(R.attr.colorOnPrimary),
            surface = reference.color(R.attr.colorSurface),
            onSurface = reference.color(R.attr.colorOnSurface),
            surfaceVariant = reference.color(R.attr.colorSurfaceVariant),
            onSurfaceVariant = reference.color(R.attr.colorOnSurfaceVariant),
            outline = reference.color(R.attr.colorOutline),
        )
        // Seeded from initial on first composition only, so a later, different initial is ignored.
        var options by remember { mutableStateOf(initial) }
        // Local state is updated first so the editor redraws, then the value is forwarded.
        val onOptions = remember(onChange) { { next: SyncOptions -> options = next; onChange(next) } }
        // textSize returns pixels, so it is converted back to sp and the 16sp set above stays
        // 16sp.
        val textStyle = TextStyle(
            color = Color(reference.currentTextColor),
            fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
            fontFamily = FontFamily(reference.typeface),
        )
        MaterialTheme(colorScheme = colors) {
            SyncFileOptionsContent(options, enabled, textStyle, onOptions)
        }
    }

    private fun TextView.color(attr: Int): Color = Color(MaterialColors.getColor(this, attr))
}
