/*
 * Builds a tool-page header whose title and back icon copy the color, size and typeface of a
 * standard toolbar title, and hosts it in a ComposeView for View-based screens. The composable
 * reads that styling from a temporary MaterialToolbar and turns it into a Compose TextStyle. It
 * then passes the style to ToolPageHeader along with the back and sync callbacks. The factory
 * wraps the composable in a tagged ComposeView.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ToolPageHeader
import com.google.android.material.appbar.MaterialToolbar

@Composable
fun SharedToolPageHeader(c: Context, title: String, onBack: () -> Unit, onSync: () -> Unit) {
    // Takes the title view of a plain toolbar so the header matches its color, size and typeface.
    val reference = remember(c, title) {
        val toolbar = MaterialToolbar(c).apply { this.title = title }
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<TextView>().first {
            it.text == title
        }
    }
    val tint = Color(reference.currentTextColor)
    // textSize is in pixels, and toSp converts it using the current density and font scale, e.g.
    // 60 px at density 3 and scale 1 gives 20 sp.
    val sp: TextUnit = with(LocalDensity.current) { reference.textSize.toSp() }
    val family: FontFamily = FontFamily(reference.typeface)
    val style = TextStyle(color = tint, fontSize = sp, fontFamily = family)
    ToolPageHeader(title, onBack,
        backIcon = { Icon(painterResource(R.drawable.ic_go_back), null, Modifier.size(24.dp), tint) },
        titleStyle = style) {
        HeaderAction("Sync", onSync) { Text("Sync") }
    }
}

fun sharedToolPageHeader(c: Context, title: String, onBack: () -> Unit, onSync: () -> Unit): ComposeView =
    ComposeView(c).apply {
        tag = "shared.tool.page.header"
        // The composition is released when the view tree's lifecycle is destroyed.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent { SharedToolPageHeader(c, title, onBack, onSync) }
    }
