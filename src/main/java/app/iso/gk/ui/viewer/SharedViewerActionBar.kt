/*
 * Hosts inflated action cells inside a single Compose bar. install() takes the existing child
 * cells, detaches them and re-adds them through a ComposeView, so it must run once after the
 * children exist. Later lookups and translation go through the captured cells and that
 * ComposeView.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.obvoto.shared.screens.ViewerActionBar

/**
 * FrameLayout host for one Compose [ViewerActionBar]. The child
 * [SharedViewerActionCell]s are moved into the Compose layer, which lays them
 * out and optionally scrolls them horizontally.
 */
class SharedViewerActionBar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var cells: List<SharedViewerActionCell> = emptyList()
    /**
     * Stays null until install(), and the check there rejects a second call.
     */
    private var composeView: ComposeView? = null
    internal val scrollState = ScrollState(0)

    /**
     * Reads 0 and ignores writes before install().
     */
    var contentTranslationY: Float
        get() = composeView?.translationY ?: 0f
        set(value) { composeView?.translationY = value }

    /**
     * Children were removed by install(), so lookups search the captured cells and return the
     * first match in cell order, or null.
     */
    internal fun findActionView(id: Int): View? {
        val composite = cells.asSequence()
            .mapNotNull { it.findViewById<View>(id) }
            .firstOrNull()
        return composite
    }

    fun install(minimumCellWidthDp: Int, scrollable: Boolean) {
        check(composeView == null)
        // Captured before removeAllViews(). Any child that is not a SharedViewerActionCell throws
        // ClassCastException here.
        cells = List(childCount) { getChildAt(it) as SharedViewerActionCell }
        removeAllViews()
        composeView = ComposeView(context).apply {
            // Disposes the composition when the view tree lifecycle is destroyed rather than on
            // detach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ViewerActionBar(
                    cells.size,
                    Modifier.fillMaxSize(),
                    if (scrollable) scrollState else null,
                    minimumCellWidthDp.dp,
                    { index -> cells[index].occupiesSpace },
                    { index ->
                        AndroidView(factory = { cells[index] }, modifier = Modifier.fillMaxSize())
                    },
                )
            }
            this@SharedViewerActionBar.addView(
                this,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
        }
    }
}
