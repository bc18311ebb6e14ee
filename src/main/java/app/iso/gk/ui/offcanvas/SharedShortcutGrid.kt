/*
 * Adds a Compose ShortcutGrid to the menu's column, styled after a button from menu.shortcutButton
 * with 14 sp text. The reference button's size, typeface, background tint and text color become
 * the grid's style, and a tap on each label runs the callback paired with it.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.widget.LinearLayout
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.ShortcutGrid

object SharedShortcutGrid {
    fun add(menu: GroupedMenuUi, shortcuts: List<Pair<String, () -> Unit>>) {
        // This button is read only for styling; its label and click handler are empty.
        val reference = menu.shortcutButton("") {}.apply { textSize = 14f }
        menu.column.addView(
            ComposeView(menu.context).apply {
                id = View.generateViewId()
                tag = "shared.section.shortcuts"
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    val density = LocalDensity.current
                    // checkNotNull throws IllegalStateException during composition if the
                    // reference button has no background tint. Labels and onClick share the list's
                    // order: with [("A", f), ("B", g)], tapping index 1 runs g.
                    ShortcutGrid(
                        labels = shortcuts.map { it.first },
                        style = TextStyle(fontSize = with(density) { reference.textSize.toSp() }, fontFamily = FontFamily(reference.typeface)),
                        background = Color(checkNotNull(reference.backgroundTintList).defaultColor),
                        foreground = Color(reference.currentTextColor),
                        onClick = remember(shortcuts) { { index -> shortcuts[index].second() } },
                        minimumHeight = 60.dp,
                    )
                }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
    }
}
