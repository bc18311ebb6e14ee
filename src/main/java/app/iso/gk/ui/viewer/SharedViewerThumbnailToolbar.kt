/*
 * Hosts a Compose toolbar inside a FrameLayout so view-based layouts can place it. Two observable
 * states drive the composition: render sets expanded, and a column choice updates columns and
 * pushes the count to the linked strip. The toggle button only calls the listener given to
 * setOnToggle, so the owner must call render to change how the toggle looks.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.graphics.Color
import app.iso.gk.R
import app.obvoto.shared.controls.ViewerIconButton
import app.obvoto.shared.screens.ViewerThumbnailToolbar

/**
 * Header of the viewer's thumbnail sidebar: column selectors for the strip and a toggle that
 * shows or hides it. The sidebar links [strip] when it installs both.
 */
class SharedViewerThumbnailToolbar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Also hides the column choices: maxColumns is 0 while this is false.
     */
    private val expanded = mutableStateOf(false)
    private val columns = mutableIntStateOf(1)
    private var onToggle: () -> Unit = {}
    /**
     * A newly linked strip takes the current column count, so a choice made before linking is
     * kept.
     */
    internal var strip: SharedViewerThumbnailStrip? = null
        set(value) {
            field = value
            value?.columns = columns.intValue
        }

    init {
        addView(ComposeView(context).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, not when
            // the view detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ViewerThumbnailToolbar(
                    columnCount = columns.intValue,
                    // Column choices are offered only while the strip is shown.
                    maxColumns = if (expanded.value) 3 else 0,
                    columnDescription = { "$it thumbnail columns" },
                    onColumnSelected = { count -> columns.intValue = count; strip?.columns = count },
                    fillColumnHeight = true,
                ) {
                    // The arrow and label flip with expanded; the click only forwards to onToggle.
                    ViewerIconButton(
                        painterResource(if (expanded.value) R.drawable.ic_arrow_right else R.drawable.ic_arrow_left),
                        if (expanded.value) "Hide thumbnails" else "Show thumbnails",
                        { onToggle() },
                        selected = expanded.value,
                        tint = Color.White,
                    )
                }
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnToggle(listener: () -> Unit) {
        onToggle = listener
    }

    /** Shows the toggle for an [expanded] or collapsed strip. */
    fun render(expanded: Boolean) {
        this.expanded.value = expanded
    }
}
