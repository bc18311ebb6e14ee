/*
 * Mirrors a list of ImageButtons into a Compose action strip drawn over a FrameLayout. The
 * constructor can add a ComposeView to root, and that view renders whatever snapshot is held in
 * shown. The strip changes only when update() is called, which rebuilds the snapshot from the
 * buttons' current state.
 */
package app.iso.gk.adapter

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.CompactActionStrip

/**
 * The shared-files overlay's action strip. The existing ImageButtons stay the
 * owners of their actions; Compose renders a compact strip from their
 * visibility, label, tint and enabled state.
 */
class SharedFilesActions(
    root: FrameLayout,
    private val buttons: List<ImageButton>,
    grid: Boolean,
    attach: Boolean = true,
) {
    internal data class Action(
        val source: ImageButton,
        val label: String,
        val icon: Int,
        val tint: Int,
        val enabled: Boolean,
    )

    /**
     * Compose observes this state, so assigning it in update() triggers recomposition; it starts
     * empty, so the strip shows nothing until the first update().
     */
    private var shown by mutableStateOf<List<Action>>(emptyList())

    init {
        if (attach) attach(root, grid)
    }

    private fun attach(root: FrameLayout, grid: Boolean) {
        val view = ComposeView(root.context).apply {
            tag = "shared.files.actions"
            // Releases the composition when the view leaves the window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent { this@SharedFilesActions.Content() }
        }
        // Converts 48dp to pixels; at density 2.0 this gives 96, and toInt() truncates fractions.
        val height = (48 * root.resources.displayMetrics.density).toInt()
        root.addView(
            view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height,
                if (grid) Gravity.BOTTOM or Gravity.END else Gravity.CENTER_VERTICAL or Gravity.END),
        )
    }

    @Composable
    fun Content() {
        // Items are keyed by the identity of their source button, so two actions with equal labels
        // still stay distinct.
        CompactActionStrip(shown, actionKey = { System.identityHashCode(it.source) }, targetWidth = 44.dp) { action, modifier ->
            SharedFilesActionButton(action, modifier)
        }
    }

    fun update() {
        shown = buttons.mapIndexedNotNull { index, button ->
            if (button.visibility != View.VISIBLE) return@mapIndexedNotNull null
            Action(
                source = button,
                label = button.contentDescription.toString(),
                icon = if (index == 0) R.drawable.ic_plus else R.drawable.ic_more,
                tint = button.imageTintList?.getColorForState(button.drawableState, button.imageTintList!!.defaultColor) ?: android.graphics.Color.WHITE,
                enabled = button.isEnabled,
            )
        }
    }
}
