/*
 * Moves the child views already inside this FrameLayout into one of three shared Compose layouts:
 * transport, playback options or timeline. Each install method first calls takeControls, which
 * copies the children in their current order and then detaches them all. It then calls
 * installContent, which adds one ComposeView whose AndroidView slots return those same view
 * instances. The options and timeline methods pick controls by index, so the order of the children
 * decides which view fills which slot.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.obvoto.shared.screens.ViewerPlaybackOptionsLayout
import app.obvoto.shared.screens.ViewerTimelineLayout
import app.obvoto.shared.screens.ViewerTransportLayout

/**
 * Moves this layout's existing child control views into the shared Compose
 * viewer playback layouts.
 */
class SharedViewerPlaybackLayout(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    fun installTransport(fillWidth: Boolean) {
        // Pairs each control with whether it was GONE at install time; the flag is read only once,
        // so a later visibility change does not resize its slot.
        val controls = takeControls().map { it to (it.visibility == GONE) }
        // fillWidth sets both the ComposeView width and the fillMaxSize modifier, so the transport
        // row either stretches or wraps its controls.
        installContent(if (fillWidth) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT) {
            ViewerTransportLayout(
                modifier = if (fillWidth) Modifier.fillMaxSize() else Modifier,
            ) {
                controls.forEach { (control, hidden) ->
                    // Gone controls stay in the layout but take no space.
                    AndroidView(
                        factory = { control },
                        modifier = if (hidden) Modifier.size(0.dp) else Modifier,
                    )
                }
            }
        }
    }

    fun installOptions() {
        val controls = takeControls()
        // Needs at least four children, in the order mode, loop, loop times, mute; with fewer,
        // indexing throws, and any extra children are removed but never shown.
        val mode = controls[0]
        val loop = controls[1]
        val loopTimes = controls[2]
        val mute = controls[3]
        installContent(LayoutParams.MATCH_PARENT) {
            ViewerPlaybackOptionsLayout(
                modifier = Modifier.fillMaxSize(),
                playbackMode = { AndroidView(factory = { mode }, modifier = Modifier.size(56.dp, 44.dp)) },
                loopActions = {
                    Box(contentAlignment = Alignment.CenterEnd) {
                        AndroidView(factory = { loop }, modifier = Modifier.size(56.dp, 44.dp))
                        // Drawn after loop inside a CenterEnd Box, so loopTimes sits on top of the
                        // loop button's end edge.
                        AndroidView(factory = { loopTimes }, modifier = Modifier.height(30.dp))
                    }
                },
                mute = { AndroidView(factory = { mute }, modifier = Modifier.size(44.dp)) },
            )
        }
    }

    fun installTimeline() {
        val controls = takeControls()
        // Needs at least three children, in the order position, track, duration.
        val position = controls[0]
        val track = controls[1]
        val duration = controls[2]
        installContent(LayoutParams.MATCH_PARENT) {
            ViewerTimelineLayout(
                modifier = Modifier.fillMaxSize(),
                trackStartMargin = 4.dp,
                position = { AndroidView(factory = { position }) },
                track = {
                    AndroidView(
                        factory = { track },
                        modifier = Modifier.fillMaxSize(),
                    )
                },
                duration = { AndroidView(factory = { duration }) },
            )
        }
    }

    private fun takeControls(): List<View> {
        // Children are copied out before removeAllViews, because getChildAt cannot reach them
        // afterwards. Android refuses to add a view that still has a parent, so they must be
        // detached before AndroidView can take them.
        return List(childCount) { getChildAt(it) }.also {
            removeAllViews()
        }
    }

    private fun installContent(width: Int, content: @Composable () -> Unit) {
        val view = ComposeView(context).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, not when
            // the view is detached.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            setContent(content)
        }
        // Only the width varies; the height always matches the parent.
        addView(view, LayoutParams(width, LayoutParams.MATCH_PARENT))
    }
}
