package app.iso.gk.ui.edit

import android.view.MotionEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import app.iso.gk.R
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.ColorListener
import app.obvoto.shared.controls.ViewerMuteButton
import app.obvoto.shared.editor.EditorHistory
import app.obvoto.shared.screens.TextEditorHeader
import app.obvoto.shared.screens.TextEditorHistory
import app.obvoto.shared.screens.TextPreviewPlayButton
import app.obvoto.shared.screens.TextPreviewPosition
import app.obvoto.shared.screens.TextPreviewTimeline
import kotlin.jvm.internal.Ref
import kotlin.math.max

class TextCompositionActivity : ThemedActivity(), ColorListener {

    private lateinit var image: ImageView
    private lateinit var box: FrameLayout
    private lateinit var media: FrameLayout

    private var width = 0
    private var height = 0

    private var activeTab = 0
    private var dragging = false
    private var ready = false
    private var processing = false
    private var video = false
    private var player: ExoPlayer? = null
    private var playing = false
    private val headerEntry: MutableState<Boolean>
    private val previewPlaying: MutableState<Boolean>
    private val previewPosition: MutableState<TextPreviewPosition>
    private val timingEnabled: MutableState<Boolean>
    private val previewMuted: MutableState<Boolean>
    private val headerEnabled: MutableState<Boolean>
    private val history: EditorHistory<HistoryState>

    /**
     * These are fractions from 0 to 1 of the free travel inside media, and 0.5 is centred.
     */
    private var px = .5f
    private var py = .5f
    private var font = 42f

    private fun createButton(
        foreground: Int,
        panel: Int,
        parent: LinearLayout,
        label: String,
        action: () -> Unit
    ) = Button(this).apply {
        text = label
        textSize = 12f
        isAllCaps = false
        minimumWidth = 0
        stateListAnimator = null
        setPadding(dp(4), 0, dp(4), 0)
        setTextColor(foreground)
        this.background = rounded(panel)
        // Clicks are ignored while processing.
        setOnClickListener { if (!processing) action() }
    }.also {
        // Zero width with a weight of 1 lets the buttons share the row evenly.
        parent.addView(
            it,
            LinearLayout.LayoutParams(
                0,
                dp(48),
                1f
            ).apply { setMargins(dp(2), dp(2), dp(2), dp(2)) }
        )
    }

    // Header bar with back, undo, redo, options and commit actions.
    @Composable
    private fun HeaderContent(
        titleTextStyle: TextStyle,
        onSurfaceColor: Int,
        onBackgroundColor: Int,
        primaryColor: Int,
        finishEntry: Ref.ObjectRef<(() -> Unit)?>,
        onOptions: () -> Unit
    ) {
        TextEditorHeader(
            headerEntry.value,
            video,
            headerEnabled.value,
            TextEditorHistory(history.canUndo, history.canRedo),
            titleTextStyle,
            Color(onSurfaceColor),
            Color(onBackgroundColor),
            Color(primaryColor),
            painterResource(R.drawable.ic_arrow_left),
            painterResource(R.drawable.ic_undo),
            painterResource(R.drawable.ic_redo),
            painterResource(R.drawable.ic_more),
            { if (!processing) onBackPressedDispatcher.onBackPressed() },
            { if (!processing) restoreEdit(history.undo()) },
            { if (!processing) restoreEdit(history.redo()) },
            onOptions,
            {
                if (!processing) {
                    // The text entry tab finishes entry; other tabs export.
                    if (activeTab == 0) finishEntry.element?.invoke() else export()
                }
            },
        )
    }

    /**
     * Drags the text image within the media area and pauses playback while dragging.
     */
    private fun onPreviewTouch(
        startX: Ref.FloatRef,
        startY: Ref.FloatRef,
        event: MotionEvent
    ): Boolean {
        // Touches before ready or while processing are still consumed, so they never reach other
        // views.
        if (!ready || processing) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = event.rawX
                startY.element = event.rawY
                dragging = true
                pause()
                // Keep the parent from intercepting the drag
                image.parent.requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_MOVE -> {
                val mediaW = media.width
                val mediaH = media.height
                // Converts the raw pixel drag into a fraction of the free travel, which is the
                // media size minus the text image size. For example, with media 1000 wide and
                // image 200 wide, an 80 px drag moves px by 0.1. The divisor is at least 1, so an
                // image as large as the media cannot divide by zero, and the result stays within
                // 0..1.
                px = (px + (event.rawX - startX.element) /
                        (mediaW - image.width).coerceAtLeast(1)).coerceIn(0f, 1f)
                py = (py + (event.rawY - startY.element) /
                        (mediaH - image.height).coerceAtLeast(1)).coerceIn(0f, 1f)
                // Resets the start point so that each move event adds only its own increment, not
                // the total since the touch went down.
                startX.element = event.rawX
                startY.element = event.rawY
                place()
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                image.parent.requestDisallowInterceptTouchEvent(false)
                dragging = false
                // Called once when the gesture ends, not on each move event.
                remember()
            }
        }
        return true
    }

    // Scales the font by the averaged horizontal and vertical drag distance.
    private fun onResizeTouch(
        startX: Ref.FloatRef,
        startY: Ref.FloatRef,
        resize: TextResizeHandle,
        event: MotionEvent
    ): Boolean {
        if (!ready || processing) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = event.rawX
                startY.element = event.rawY
                dragging = true
                pause()
                resize.parent.requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_MOVE -> {
                // Averages the x and y motion, so dragging down or right grows the text and
                // dragging up or left shrinks it.
                val delta = (event.rawX - startX.element + (event.rawY - startY.element)) / 2f
                // Scales relative to the box width, with a floor of dp(80) so a narrow box does
                // not make resizing overly sensitive. For example, a 400 px box and a delta of 40
                // multiply the font by 1.1. The result is clamped to between 1.5% and 40% of
                // height.
                font = (
                        font * (1f + delta / max(dp(80).toFloat(), box.width.toFloat()))
                            ).coerceIn(height * .015f, height * .40f)
                startX.element = event.rawX
                startY.element = event.rawY
                rebuild()
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                resize.parent.requestDisallowInterceptTouchEvent(false)
                dragging = false
                remember()
            }
        }
        return true
    }

    private fun createPreviewHost(content: @Composable () -> Unit) =
        ComposeView(this).apply {
            // Releases the composition when the view leaves the window or a pool, so it does not
            // outlive the host.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent(content)
        }

    @Composable
    private fun PreviewPlayContent() {
        val isPlaying = previewPlaying.value
        TextPreviewPlayButton(
            isPlaying,
            painterResource(
                if (isPlaying) R.drawable.ic_pause
                else R.drawable.ic_play
            ),
            timingEnabled.value,
            { if (playing) pause() else playPreview() },
        )
    }

    @Composable
    private fun MuteContent() {
        val muted = previewMuted.value
        ViewerMuteButton(
            muted = muted,
            iconPainter = painterResource(
                if (muted) R.drawable.ic_volume_off
                else R.drawable.ic_volume_on
            ),
            onToggle = {
                previewMuted.value = !previewMuted.value
                player?.volume = if (previewMuted.value) 0f else 1f
            },
            contentDescription = if (muted) "Unmute preview audio"
            else "Mute preview audio",
            enabled = timingEnabled.value,
            containerSize = 32.dp,
            iconSize = 44.dp,
        )
    }

    @Composable
    private fun TimelineContent(
        titleTextStyle: TextStyle,
        primaryColor: Int,
        formatTime: (Long) -> String
    ) {
        val position = previewPosition.value
        TextPreviewTimeline(
            position,
            timingEnabled.value,
            formatTime,
            titleTextStyle,
            Color(primaryColor),
            {
                // Playback is paused before seeking.
                if (playing) pause()
                seekPreview(it)
            },
        )
    }

}
