/*
 * Hosts one ComposeView that draws ViewerPaneLayout around two Android views built by factories, a
 * shared divider view and a settings button. The split settings live in a single immutable
 * SplitState held as Compose state. configure and setSplitVisible replace that state with a copy,
 * and the change recomposes the layout. The layout reports its resizable extent back through a
 * callback into resizableExtent.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.obvoto.shared.screens.ViewerPaneLayout
import com.google.android.material.color.MaterialColors

class ViewerSplitHost(
    context: Context,
    first: () -> View,
    divider: View,
    onSettings: () -> Unit,
    second: () -> View,
) : FrameLayout(context) {
    /**
     * Written only by the layout's onResizableExtent callback. It reads 0 until the first layout
     * pass reports a value.
     */
    var resizableExtent: Int = 0
        private set

    /**
     * Because this is read inside setContent, each assignment of a new SplitState recomposes
     * ViewerPaneLayout.
     */
    private var split by mutableStateOf(SplitState())

    init {
        addView(
            ComposeView(context).apply {
                // Keeps the composition across detach and reattach, and disposes it only when the
                // view tree's lifecycle owner is destroyed.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    val state = split
                    // The first pane gets the remainder of rightFraction. For example, the default
                    // 0.5 gives 0.5 each, and rightFraction 0.3 gives the first pane 0.7. The
                    // divider factory returns the same View instance it was given rather than
                    // building one.
                    ViewerPaneLayout(
                        enabled = state.enabled,
                        stacked = state.stacked,
                        firstFraction = 1f - state.rightFraction,
                        swapped = false,
                        modifier = Modifier.fillMaxSize(),
                        retainHiddenPane = true,
                        onResizableExtent = { resizableExtent = it },
                        first = {
                            AndroidView(
                                factory = { first() },
                                modifier = Modifier.fillMaxSize(),
                            )
                        },
                        second = {
                            AndroidView(
                                factory = { second() },
                                modifier = Modifier.fillMaxSize(),
                            )
                        },
                        divider = { AndroidView(factory = { divider }, modifier = Modifier.fillMaxSize()) },
                        bottomSettings = {
                            IconButton(
                                onClick = onSettings,
                                modifier = Modifier.fillMaxSize(),
                            ) {
                                // The tint is the theme's textColorPrimary, resolved against this
                                // host view and converted from an ARGB int.
                                Icon(
                                    painter = painterResource(R.drawable.ic_more),
                                    contentDescription = stringResource(R.string.settings),
                                    tint = Color(
                                        MaterialColors.getColor(
                                            this@ViewerSplitHost,
                                            android.R.attr.textColorPrimary,
                                        )
                                    ),
                                )
                            }
                        },
                    )
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    /**
     * Changes orientation and fraction while keeping the current enabled flag.
     */
    fun configure(stacked: Boolean, rightFraction: Float) {
        split = split.copy(stacked = stacked, rightFraction = rightFraction)
    }

    /**
     * The split starts disabled, so it stays hidden until this is called with true.
     */
    fun setSplitVisible(visible: Boolean) {
        split = split.copy(enabled = visible)
    }

    /**
     * The defaults are disabled, side by side and an even half split.
     */
    private data class SplitState(
        val enabled: Boolean = false,
        val stacked: Boolean = false,
        val rightFraction: Float = 0.5f,
    )
}
