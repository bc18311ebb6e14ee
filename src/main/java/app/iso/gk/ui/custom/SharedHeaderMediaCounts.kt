/*
 * Swaps each of three header counters, found by container and label id under a root view, for a
 * Compose counter. The original children stay in the layout but are gone. install tags each
 * container so a repeat call skips it, hides the old children and appends a wrap-content
 * ComposeView. It also registers a pre-draw listener on the container's view tree. That listener
 * is the only link back to the old views: each frame it copies the hidden label's text and the
 * icon tint (or the label colour) into two state holders that the composition reads.
 */
package app.iso.gk.ui.custom

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.CountFilterContent

/**
 * Draws the header's photo, video and music counters with the shared Compose counter. The legacy
 * icon and count views stay in place, hidden, as the source of text and tint that the screens
 * keep writing; each frame copies them into the Compose state.
 */
object SharedHeaderMediaCounts {
    /**
     * Each triple holds a container id, a count label id and the drawable painted as the icon. The
     * old ImageView is never drawn again; only its tint is read.
     */
    private val counters = listOf(
        Triple(R.id.layoutHeaderPhotos, R.id.txtHeaderPhotoCount, R.drawable.ic_photo),
        Triple(R.id.layoutHeaderVideos, R.id.txtHeaderVideoCount, R.drawable.ic_video),
        Triple(R.id.layoutHeaderMusic, R.id.txtHeaderMusicCount, R.drawable.ic_audiotrack),
    )

    fun install(root: View) {
        for ((box, label, fallbackIcon) in counters) {
            // A container or label missing from root is skipped, so a root holding only some of
            // the counters still gets those.
            val container = root.findViewById<ViewGroup>(box) ?: continue
            val count = container.findViewById<TextView>(label) ?: continue
            // Installing twice would stack a second counter.
            if (container.tag == "shared.header.count") continue
            container.tag = "shared.header.count"
            // The first ImageView child, if any, supplies the tint each frame. Without one, the
            // label's text colour is used instead.
            val legacyIcon = (0 until container.childCount).map(container::getChildAt).filterIsInstance<ImageView>().firstOrNull()
            val text = mutableStateOf(count.text.toString())
            val tint = mutableIntStateOf(count.currentTextColor)
            // Every existing child is hidden, the label included, and the label keeps receiving
            // writes. This runs before addView, so the new ComposeView stays visible.
            for (i in 0 until container.childCount) container.getChildAt(i).visibility = View.GONE
            container.addView(ComposeView(container.context).apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    // The font size tracks the hidden label's pixel size in sp. For example, 42 px
                    // at density 3 and font scale 1 gives 14 sp.
                    val size = with(LocalDensity.current) { count.textSize.toSp() }
                    CountFilterContent(
                        text.value,
                        TextStyle(color = Color(tint.intValue), fontSize = size, fontFamily = FontFamily(count.typeface)),
                    ) { modifier ->
                        Icon(painterResource(fallbackIcon), null, modifier, tint = Color(tint.intValue))
                    }
                }
            }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // One listener per container, never removed here. Returning true lets every frame
            // draw.
            container.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // State writes of equal values do not recompose.
                    text.value = count.text.toString()
                    // The icon's tint list wins over the label colour; a null tint list falls back
                    // to the label.
                    tint.intValue = legacyIcon?.imageTintList?.defaultColor ?: count.currentTextColor
                    return true
                }
            })
        }
    }
}
