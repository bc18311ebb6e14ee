/*
 * Draws a page header with an enabled toggle in Compose, made to look like a Material toolbar
 * title. A MaterialToolbar is created only so its title TextView can be found, and that view's
 * colour, size and typeface become the header's text style and icon tint. Theme attributes fill a
 * light colour scheme. The toggle value lives in Compose state: render sets it from outside and
 * RenderContent reads it, so the header recomposes. User toggles and back presses go to the
 * callbacks.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.widget.TextView

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import app.iso.gk.R
import app.obvoto.shared.controls.EnabledPageHeader

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors

internal class SharedEnabledPageHeader(
    private val c: Context, private val title: String, initial: Boolean, private val accessibilityLabel: String,
    private val onEnabled: (Boolean) -> Unit, private val onBack: () -> Unit
) {
    /**
     * This is Compose state, so a write from render triggers a recomposition of RenderContent.
     */
    private val enabled = mutableStateOf(initial)
    /**
     * setTitle creates the title TextView child that reference looks for next; if no child's text
     * equals title, first throws NoSuchElementException.
     */
    val toolbar = MaterialToolbar(c).apply { setTitle(title) }
    // The toolbar's own title view, used as the source of the header's text style and tint.
    val reference = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<TextView>().first { it.text == title }
    /**
     * An attribute the theme doesn't define resolves to 0, which gives a fully transparent colour.
     */
    fun color(attr: Int) = Color(MaterialColors.getColor(c, attr, 0))
    /**
     * Only these five roles come from the theme; every other role keeps the lightColorScheme
     * default.
     */
    val scheme = lightColorScheme(
        primary = color(R.attr.colorPrimary), onPrimary = color(R.attr.colorOnPrimary),
        surfaceVariant = color(R.attr.colorSurfaceVariant), onSurfaceVariant = color(R.attr.colorOnSurfaceVariant),
        outline = color(R.attr.colorOutline)
    )
    /**
     * Read once at construction, so later changes to the title's colour do not reach the header or
     * icon.
     */
    val tint = Color(reference.currentTextColor)
    /**
     * Only updates the state; it does not call onEnabled.
     */
    fun render(value: Boolean) { enabled.value = value }

    @Composable
    fun RenderContent() {
        val density = LocalDensity.current
        // Converts the title's pixel size to sp with the current density, so the header text
        // matches the toolbar title.
        val style = TextStyle(color = tint, fontSize = with(density) { reference.textSize.toSp() }, fontFamily = FontFamily(reference.typeface))
        MaterialTheme(colorScheme = scheme) {
            // The back icon is tinted like the title and has no content description of its own;
            // accessibilityLabel is passed to the header.
            EnabledPageHeader(title, enabled.value, onEnabled, accessibilityLabel, onBack, {
                Icon(painterResource(R.drawable.ic_go_back), contentDescription = null, modifier = Modifier.size(24.dp), tint = tint)
            }, style)
        }
    }
}
