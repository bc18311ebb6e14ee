/*
 * Hosts the shared DestinationActions cancel/confirm control inside a ComposeView so that
 * View-based screens can embed it. A MaterialButton that is never shown supplies the corner
 * radius, text size and typeface, and theme attributes supply the colours. This makes the Compose
 * buttons match the app's Material buttons. Callers put `view` in their layout and then set
 * `enabled` and `label`.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.graphics.RectF
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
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
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.DestinationActions
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

class SharedDestinationActions(c: Context, onCancel: () -> Unit, onConfirm: () -> Unit) {
    /**
     * These are snapshot state read inside setContent, so assigning them later recomposes the
     * buttons without rebuilding the view.
     */
    var enabled by mutableStateOf(false)
    var label by mutableStateOf("Move here")
    /**
     * This button never joins a layout. Only its resolved style values are read, in pixels, and
     * converted to dp or sp below.
     */
    private val reference = MaterialButton(c)
    // Without an explicit radius, use the shape's corner size for a typical button bounds.
    private val corner = reference.cornerRadius.takeIf { it >= 0 }?.toFloat()
        ?: reference.shapeAppearanceModel.topLeftCornerSize.getCornerSize(
            RectF(0f, 0f, 200 * c.resources.displayMetrics.density, 40 * c.resources.displayMetrics.density)
        )
    val view = ComposeView(c).apply {
        tag = "shared.files.destination"
        // The composition is disposed when the host view tree's lifecycle is destroyed, not when
        // the view is merely detached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            // Colours are resolved against this ComposeView's own context theme. `surface` is kept
            // in a local because it feeds both the colour scheme and the background.
            val surface = colorOf(this, R.attr.colorSurface)
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = colorOf(this, R.attr.colorPrimary),
                    onPrimary = colorOf(this, R.attr.colorOnPrimary),
                    surface = surface,
                    onSurface = colorOf(this, R.attr.colorOnSurface),
                    outline = colorOf(this, R.attr.colorOutline)
                )
            ) {
                val density = LocalDensity.current
                // The arguments are positional: label, enabled, onConfirm, then the modifier and
                // onCancel. Background comes before padding, so the surface colour also fills the
                // 12 dp by 8 dp inset.
                DestinationActions(label, enabled, onConfirm, Modifier
                    .background(surface)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                    onCancel, shape = RoundedCornerShape(with(density) { corner.toDp() }),
                    textStyle = TextStyle(
                        fontSize = with(density) { reference.textSize.toSp() },
                        fontFamily = FontFamily(reference.typeface)
                    )
                )
            }
        }
    }

    /**
     * Resolves a theme colour attribute as an ARGB int and wraps it for Compose.
     */
    private fun colorOf(view: View, attr: Int) =
        Color(MaterialColors.getColor(view, attr))
}
