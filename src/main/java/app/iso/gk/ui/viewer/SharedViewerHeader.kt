/*
 * Replaces the header's inflated children with one ComposeView that hosts a ViewerHeader, reusing
 * the same View objects. install splits the children around the title into leading and trailing
 * slots. Each control's visibility is mirrored into snapshot state keyed by view id, so later
 * visibility changes must go through setControlVisibility for the slots to recompose.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.obvoto.shared.screens.ViewerHeader

class SharedViewerHeader(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    /**
     * Slot reads this snapshot map, so each write recomposes the slot for that id.
     */
    private val controls = mutableStateMapOf<Int, Int>()

    fun install(title: SharedViewerTitle) {
        val original = List(childCount) { getChildAt(it) }
        val titleIndex = original.indexOf(title)
        // The title must be a direct child; otherwise check throws IllegalStateException before
        // anything is removed.
        check(titleIndex >= 0)
        val controlsByPosition = original.map { child ->
            Control(
                view = child,
                endMarginPx = (child.layoutParams as? MarginLayoutParams)?.marginEnd ?: 0,
            )
        }
        // For children [back, title, share] the title index is 1, giving leading [back] and
        // trailing [share]; the title is in neither list.
        val leading = controlsByPosition.take(titleIndex)
        val trailing = controlsByPosition.drop(titleIndex + 1)
        original.forEach { child -> controls[child.id] = child.visibility }
        // Each AndroidView factory returns an existing view, and a view must have no parent when
        // Compose attaches it.
        removeAllViews()
        addView(
            ComposeView(context).apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    ViewerHeader(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        leading = { leading.forEach { Slot(it) } },
                        title = {
                            AndroidView(
                                factory = { title },
                                modifier = Modifier.fillMaxSize(),
                            )
                        },
                        trailing = { trailing.forEach { Slot(it) } },
                    )
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    /**
     * Sets the view and the state map together; setting the view alone would leave Slot sizing on
     * the old value.
     */
    fun setControlVisibility(control: View, visibility: Int) {
        control.visibility = visibility
        controls[control.id] = visibility
    }

    @Composable
    private fun Slot(control: Control) {
        val endMargin = with(LocalDensity.current) { control.endMarginPx.toDp() }
        // Gone controls collapse to zero size; the rest keep their original end margin.
        val modifier = when (controls[control.view.id]) {
            // VISIBLE and INVISIBLE both take the padding branch, so an invisible control keeps
            // its space. An id missing from the map does too.
            GONE -> Modifier.size(0.dp)
            else -> Modifier.padding(end = endMargin)
        }
        AndroidView(
            factory = remember(control) { { control.view } },
            modifier = modifier,
        )
    }

    private data class Control(
        val view: View,
        val endMarginPx: Int,
    )
}
