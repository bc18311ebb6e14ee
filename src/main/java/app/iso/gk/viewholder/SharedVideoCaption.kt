/*
 * Replaces the video card's duration TextView with a ComposeView that draws a MediaCaption on a
 * translucent toolbar colour with 6dp corners. The TextView is detached but kept, and captionStyle
 * reads it as the style source. duration is Compose state, so assigning it recomposes the caption.
 */
package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.databinding.CardVideoBinding
import app.obvoto.shared.controls.MediaCaption

class SharedVideoCaption(binding: CardVideoBinding) {
    private val style = binding.txtDuration
    var duration by mutableStateOf("")
    val view = ComposeView(binding.root.context)

    init {
        // The duration text view is detached and kept only as a style source
        val parent = style.parent as ViewGroup
        val params = style.layoutParams
        val index = parent.indexOfChild(style)
        parent.removeView(style)
        // The host gets a fresh id, so lookups by the text view's id no longer find the caption.
        view.id = View.generateViewId()
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        view.setContent {
            MediaCaption(
                text = duration,
                style = captionStyle(style),
                background = colorResource(R.color.toolbarTranslucent),
                cornerRadius = 6.dp,
            )
        }
        parent.addView(view, index, params)
    }
}
