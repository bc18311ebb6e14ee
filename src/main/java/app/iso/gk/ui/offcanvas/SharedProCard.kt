/*
 * Adds a full-width Compose card to a LinearLayout and renders it with the shared promotion card
 * control. The card gets brand colors from resources, a text size and typeface read from
 * unattached TextViews, and a downsampled artwork bitmap. add creates and appends the host
 * ComposeView, and Content draws the card and forwards clicks to the given action.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontFamily
import androidx.core.content.ContextCompat
import app.iso.gk.R
import app.obvoto.shared.controls.ProPromotionCard

object SharedProCard {
    fun add(parent: LinearLayout, action: () -> Unit) {
        val context = parent.context
        val composeView = ComposeView(context).apply {
            id = View.generateViewId()
            // A fixed tag, so the card can be found again with findViewWithTag on the parent.
            tag = "shared.pro.card"
            // Disposes the composition, and with it the remembered bitmap and TextViews, when the
            // view leaves the window or is released from a pool.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                Content(context, action)
            }
        }
        parent.addView(composeView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
    }
    @Composable
    fun Content(context: Context, action: () -> Unit) {
        // These TextViews are never attached and are used only for their themed typeface and size.
        // textSize is set in sp but read back in pixels, so toSp turns it back: 19sp at density 2
        // and font scale 1 reads as 38px and converts back to 19sp.
        val title = remember(context) { TextView(context).apply { textSize = 19F } }
        val button = remember(context) { TextView(context).apply { textSize = 14F } }
        val density = LocalDensity.current
        val artwork = remember(context) {
            val resources = context.resources
            val options = BitmapFactory.Options().apply {
                // Skips density scaling for the drawable's resource bucket, so only inSampleSize
                // changes the decoded size.
                inScaled = false
                // Decodes at a quarter of the width and height, a sixteenth of the pixels: a
                // 1200x800 source gives 300x200.
                inSampleSize = 4
            }
            BitmapFactory.decodeResource(resources, R.drawable.obvoto_pro_artwork, options)
                .asImageBitmap()
        }

        ProPromotionCard(
            titleStyle =
                androidx.compose.ui.text.TextStyle(
                    color = context.colorOf(R.color.on_pro_brand),
                    fontSize = with(density) { title.textSize.toSp() },
                    fontFamily = FontFamily(title.typeface),
                ),
            actionStyle =
                androidx.compose.ui.text.TextStyle(
                    color = context.colorOf(R.color.on_pro_brand),
                    fontSize = with(density) { button.textSize.toSp() },
                    fontFamily = FontFamily(title.typeface),
                ),
            gradient =
                listOf(
                    context.colorOf(R.color.pro_gradient_start),
                    context.colorOf(R.color.pro_gradient_middle),
                    context.colorOf(R.color.pro_gradient_end),
                ),
            border = context.colorOf(R.color.pro_border),
            divider = context.colorOf(R.color.pro_divider),
            buttonBackground = context.colorOf(R.color.pro_button_background),
            buttonBorder = context.colorOf(R.color.pro_button_border),
            onClick = action,
        ) {
            Image(
                bitmap = artwork,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }

    /**
     * Resolves a color resource against this context's theme and wraps the ARGB int as a Compose
     * Color.
     */
    private fun Context.colorOf(resource: Int): Color = Color(ContextCompat.getColor(this, resource))
}
