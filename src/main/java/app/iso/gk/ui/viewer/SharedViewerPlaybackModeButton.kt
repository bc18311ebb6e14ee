/*
 * Shows the shared playback-mode button through the Compose content that SharedViewerTextControl
 * hosts, starting in LoopOne. Setting mode updates Compose state. It also keeps contentDescription
 * and the tooltip in step with that mode's accessibility label. Clicks go back through
 * performClick.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.TooltipCompat
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.controls.ViewerPlaybackModeButton
import app.obvoto.shared.controls.ViewerPlaybackOption

internal class SharedViewerPlaybackModeButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SharedViewerTextControl(context, attrs) {
    /**
     * Until mode is first assigned, contentDescription and the tooltip stay unset even though
     * LoopOne is shown.
     */
    private val playbackMode = mutableStateOf(ViewerPlaybackOption.LoopOne)

    var mode: ViewerPlaybackOption
        get() = playbackMode.value
        set(value) {
            playbackMode.value = value
            contentDescription = value.accessibilityLabel
            TooltipCompat.setTooltipText(this, value.accessibilityLabel)
        }

    @Composable
    override fun Content() {
        SharedAndroidTheme(this) {
            // Keyed on this view so recompositions reuse the lambda; taps reach listeners set on
            // this view.
            val onClick: () -> Unit = remember(this) { { performClick() } }
            ViewerPlaybackModeButton(
                mode = mode,
                onClick = onClick,
                modifier = Modifier.fillMaxSize(),
                enabled = controlEnabled,
            )
        }
    }
}
