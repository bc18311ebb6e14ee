package app.iso.gk.ui.edit

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.media3.exoplayer.ExoPlayer
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.ColorListener
import app.obvoto.shared.screens.CaptionControlsPlacement
import app.obvoto.shared.screens.TextCaptionControls
import app.obvoto.shared.screens.TextEffectsContent
import app.obvoto.shared.screens.limitTextScriptEdit
import kotlin.math.roundToInt

class TextCompositionActivity : ThemedActivity(), ColorListener {

    // UI.
    private val scriptValue = mutableStateOf(TextFieldValue())
    private lateinit var scriptFocusRequested: MutableState<Boolean>
    private lateinit var timingEnabled: MutableState<Boolean>
    private var player: ExoPlayer? = null
    private lateinit var settingsScroll: ScrollView

    // State.
    private var selectedSection = 1
    private var look = TextLook.ENERGETIC
    private var motion = TextMotion.EDIT
    internal var duration = 1L
    private var clipStart: Long? = null
    private var clipEnd: Long? = null
    internal var processing = false
    private var ready = false
    private var restoring = false
    private var dragging = false
    private var lastTick = 0L
    private var font = 0f
    private var motionPreviewCue: TextCue? = null
    private var closeEffects: (() -> Unit)? = null

    /**
     * Nothing is previewed for a blank script. Otherwise playback restarts from the clip start.
     */
    private fun styleSheetPreviewMotion(activity: TextCompositionActivity) {
        if (activity.getScript().isBlank()) {
            return
        }
        activity.pause()
        activity.seekPreview(activity.clipStart ?: 0L)
        activity.playPreview()
    }

    /**
     * This only rebuilds if a size drag was active, so calling it repeatedly or with no drag is a
     * no-op.
     */
    internal fun styleSheetFinishSizeAdjustment(activity: TextCompositionActivity) {
        if (activity.dragging) {
            activity.dragging = false
            activity.rebuild()
        }
    }

    @Composable
    private fun styleSheetEffectsContent(showMotion: Boolean, options: List<QuoteLabGraphicCatalog.QuoteLook>, selection: MutableIntState, style: TextStyle, surface: Int, panel: Int, primary: Int, size: MutableFloatState, activity: TextCompositionActivity, view: ComposeView) {
        TextEffectsContent(
            motion = showMotion,
            options = options,
            selected = selection.intValue,
            style = style,
            surface = Color(surface),
            panel = Color(panel),
            primary = Color(primary),
            fontSize = size.floatValue,
            selectedSection = activity.selectedSection + 1,
            onSelect = remember(activity, selection, showMotion) {
                { index: Int ->
                    styleSheetFinishSizeAdjustment(activity)
                    // Any pending size drag is settled before the selection changes. The index
                    // must fall within TextMotion or TextLook entries, or the lookup throws.
                    selection.intValue = index
                    if (showMotion) activity.motion = TextMotion.entries[index] else activity.look = TextLook.entries[index]
                    activity.rebuild()
                    if (showMotion) styleSheetPreviewMotion(activity)
                }
            },
            onFontSize = remember(activity, size, view) {
                { value: Float ->
                    activity.dragging = true
                    // This marks a drag in progress. The final rebuild then runs once, from
                    // styleSheetFinishSizeAdjustment, when the slider is released.
                    size.floatValue = value
                    // Font size scales with the preview height.
                    activity.font = view.height * (value / 1000 + 0.015f)
                    activity.rebuild()
                }
            },
            onFontSizeFinished = remember(activity) { { styleSheetFinishSizeAdjustment(activity) } },
            onDone = remember(activity) { { activity.closeEffects?.invoke() } },
            controls = {
                activity.CaptionControls(
                    placement = CaptionControlsPlacement.MOTION,
                    style = style,
                    surface = surface,
                    controlBackground = surface,
                )
            },
        )
    }

    /**
     * closeEffects is cleared first so that onDone cannot close the sheet twice. The scroll is
     * posted because the re-added view has not been laid out yet.
     */
    internal fun styleSheetRestore(activity: TextCompositionActivity, previous: View, previousScroll: Int) {
        activity.closeEffects = null
        styleSheetFinishSizeAdjustment(activity)
        activity.motionPreviewCue = null
        activity.refreshText()
        activity.settingsScroll.removeAllViews()
        activity.settingsScroll.addView(previous)
        activity.settingsScroll.post { activity.settingsScroll.scrollTo(0, previousScroll) }
    }

    private fun addCaptionControls(parent: LinearLayout, placement: CaptionControlsPlacement, foreground: Int, surface: Int, controlBackground: Int) {
        val style = TextStyle(Color(foreground), fontFamily = FontFamily(TextView(this).typeface))
        parent.addView(ComposeView(this).apply {
            // This disposes the composition when the view is detached, for example when
            // removeAllViews swaps the settings content.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this) {
                    CaptionControls(placement, style, surface, controlBackground)
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    @Composable
    private fun CaptionControls(placement: CaptionControlsPlacement, style: TextStyle, surface: Int, controlBackground: Int) {
        // Word-caption toggles are ignored before ready or during a restore. Speed steps by 0.25
        // per delta and is clamped to 0.25 to 8.0, so 1.0 with delta -4 becomes 0.25.
        TextCaptionControls(
            placement = placement,
            wordCaptions = getWordCaptions(),
            speed = captionRate.doubleValue,
            manualCaptions = timingEnabled.value,
            style = style,
            surface = Color(surface),
            controlBackground = Color(controlBackground),
            onWordCaptionChange = remember(this) {
                { checked: Boolean -> if (ready && !restoring) setWordCaptions(checked) }
            },
            onSpeedDeltaHalves = remember(this) {
                { delta: Int -> setSpeed((speed + delta * 0.25).coerceIn(0.25, 8.0)); rebuild() }
            },
        )
    }

    private lateinit var captionRate: MutableDoubleState
    private var speed: Double = 0.0

    /**
     * Milliseconds are truncated to whole seconds. For example, 65,000 gives "01:05", and
     * 3,725,000 gives "1:02:05" once an hour is reached.
     */
    internal fun clockLabel(ms: Long): String {
        val seconds = ms / 1000
        return if (seconds >= 3600) {
            "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        } else {
            "%02d:%02d".format(seconds / 60, seconds % 60)
        }
    }

    /**
     * Rounds to the nearest pixel, so 10 dp at density 2.75 gives 27.5, which becomes 28.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    private fun hideScriptKeyboard() {
        scriptFocusRequested.value = false
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    internal fun editScript(value: TextFieldValue) {
        val scriptChanged = value.text != getScript()
        scriptValue.value = value
        // Cursor or selection-only changes are stored without a rebuild, and so are edits made
        // before ready or while restoring.
        if (scriptChanged && ready && !restoring) {
            rebuild()
        }
    }

    /**
     * An empty previous value makes the limit treat the whole string as new input, and the cursor
     * is placed at its end.
     */
    private fun replaceScript(value: String) {
        editScript(
            limitTextScriptEdit(
                previous = TextFieldValue(),
                candidate = TextFieldValue(value, TextRange(value.length)),
            ),
        )
    }

    /**
     * A missing clip start falls back to 0, and a missing clip end falls back to the full
     * duration.
     */
    private fun timeline() = TextTimeline(getScript(), clipStart ?: 0L, clipEnd ?: duration, speed, getWordCaptions())

    private fun playPreview() {
        // This does nothing before ready or while processing.
        if (!ready || processing) {
            return
        }
        motionPreviewCue = null
        setPlaying(true)
        // Records the play start as the reference time for later ticks.
        lastTick = SystemClock.uptimeMillis()
        player?.play()
    }

    private fun pause() {
        motionPreviewCue = null
        setPlaying(false)
        player?.pause()
    }
}
