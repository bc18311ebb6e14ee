/*
 * Wraps a shared Compose play/pause button in a FrameLayout so it can be used as an ordinary View.
 * bindPlayback turns a playing flag and a linked flag into a label and stores both in Compose
 * state, which redraws the button. It also mirrors the label into the frame's contentDescription.
 * Clicks inside Compose are sent back through performClick, so click listeners set on this view
 * fire.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource

import app.iso.gk.R
import app.obvoto.shared.controls.ViewerPlayPauseButton

internal class SharedViewerPlaybackButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private val playback = mutableStateOf(Playback(playing = false, label = "Play"))

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        contentDescription = playback.value.label
        val content = ComposeView(context)
        content.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        content.setContent {
            val state = playback.value
            val hover = Color(context.getColor(R.color.media_hover))
            val ripple = Color(context.getColor(R.color.media_ripple))
            // Remembered with this view as key, so the lambda stays the same across
            // recompositions; performClick runs the OnClickListener attached to the frame.
            val onClick: () -> Unit = remember(this) { { performClick() } }
            ViewerPlayPauseButton(
                playing = state.playing,
                playIcon = painterResource(R.drawable.ic_play),
                pauseIcon = painterResource(R.drawable.ic_pause),
                onClick = onClick,
                label = state.label,
                hoverColor = hover,
                rippleColor = ripple,
            )
        }
        addView(
            content,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    fun bindPlayback(playing: Boolean, linked: Boolean = false) {
        val verb = if (playing) "Pause" else "Play"
        // playing=true with linked=true yields "Pause linked videos", and playing=false with
        // linked=false yields just "Play".
        val label = if (linked) "$verb linked videos" else verb
        val value = Playback(playing = playing, label = label)
        // Returns early when state already matches, so no recomposition or contentDescription
        // write happens.
        if (value == playback.value) return

        playback.value = value
        contentDescription = label
    }

    private data class Playback(
        val playing: Boolean,
        val label: String,
    )
}
