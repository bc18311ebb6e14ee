/*
 * Hosts the shared Compose A/B loop controls inside an Android view. The owner sets its five
 * callbacks with configure and pushes marker positions and the trim and GIF flags through display.
 * Each display call replaces one state object, which makes Content recompose with the new values.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.controls.ViewerAbControls
import app.obvoto.shared.controls.viewerAbTimestamp

internal class SharedViewerAbControls(
    context: Context,
    attrs: AttributeSet?,
) : AbstractComposeView(context, attrs) {
    private data class Display(
        val start: Long? = null,
        val end: Long? = null,
        val trim: Boolean = false,
        val gif: Boolean = false,
    )

    private val display = mutableStateOf(Display())
    private var onStart: () -> Unit = {}
    private var onEnd: () -> Unit = {}
    private var onClear: () -> Unit = {}
    private var onTrim: () -> Unit = {}
    private var onGif: () -> Unit = {}

    init {
        // The composition is disposed when the view tree's lifecycle is destroyed, not on detach,
        // so it survives the view being detached and reattached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    internal fun configure(
        start: () -> Unit,
        end: () -> Unit,
        clear: () -> Unit,
        trim: () -> Unit,
        gif: () -> Unit,
    ) {
        onStart = start
        onEnd = end
        onClear = clear
        onTrim = trim
        onGif = gif
    }

    internal fun display(start: Long?, end: Long?, trim: Boolean, gif: Boolean) {
        display.value = Display(start, end, trim, gif)
    }

    @Composable
    override fun Content() {
        val state = display.value
        SharedAndroidTheme(this) {
            // Each callback lambda is remembered once per view and reads its field when clicked,
            // so a later configure takes effect without recomposing. Trim and GIF are passed as
            // null while their flags are false.
            ViewerAbControls(
                start = state.start?.let(::viewerAbTimestamp),
                end = state.end?.let(::viewerAbTimestamp),
                onStart = remember(this) { { onStart() } },
                onEnd = remember(this) { { onEnd() } },
                onClear = remember(this) { { onClear() } },
                compactBackground = Color(context.getColor(R.color.media_time_scrim)),
                onTrim = if (state.trim) remember(this) { { onTrim() } } else null,
                onGif = if (state.gif) remember(this) { { onGif() } } else null,
            )
        }
    }
}
