/*
 * Lays user text over a photo or video, shows it live on a scaled preview stage and hands the
 * finished sections to an export routine. Edits live in plain fields: script, position, font,
 * color, clip range, caption speed, look and motion. Setters and rebuild mirror them into Compose
 * state objects that the embedded ComposeViews read. Almost every edit ends in rebuild, which
 * regenerates the timeline and artwork, records history, redraws the other sections' overlays and
 * then calls refreshText and place; rebuild does nothing until ready turns true after onCreate
 * loads the source metadata. A 33 ms tick on the main looper runs between onResume and onPause,
 * advancing the preview clock and redrawing the overlay for the current position. Each text
 * section is an EditState snapshot in sections, with the selected one loaded into the live fields,
 * and whole section lists go into undo history and saved instance state.
 */
package app.iso.gk.ui.edit

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.offcanvas.SharedCheckboxControls
import app.iso.gk.ui.showSharedDialog
import app.iso.gk.ui.viewer.PanelResizeHandle
import app.iso.gk.utils.ColorListener
import app.iso.gk.utils.Data
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.showColorPickerDialog
import app.obvoto.shared.controls.ConnectedChoiceTabs
import app.obvoto.shared.controls.PreciseTimeControls
import app.obvoto.shared.controls.SettingsSlider
import app.obvoto.shared.controls.TextEntryDialog
import app.obvoto.shared.controls.ViewerMuteButton
import app.obvoto.shared.editor.EditorHistory
import app.obvoto.shared.editor.TrimTimeStep
import app.obvoto.shared.screens.CaptionControlsPlacement
import app.obvoto.shared.screens.TextCaptionControls
import app.obvoto.shared.screens.TextCompositionTiming
import app.obvoto.shared.screens.TextEditorHeader
import app.obvoto.shared.screens.TextEditorHistory
import app.obvoto.shared.screens.TextEffectOption
import app.obvoto.shared.screens.TextEffectsContent
import app.obvoto.shared.screens.TextPreviewPlayButton
import app.obvoto.shared.screens.TextPreviewPosition
import app.obvoto.shared.screens.TextPreviewSpeed
import app.obvoto.shared.screens.TextPreviewTimeline
import app.obvoto.shared.screens.TextScriptInput
import app.obvoto.shared.screens.TextSectionSelection
import app.obvoto.shared.screens.TextSectionsBar
import app.obvoto.shared.screens.TextTimingBoundary
import app.obvoto.shared.screens.TextTimingCards
import app.obvoto.shared.screens.TextTimingRange
import app.obvoto.shared.screens.limitTextScriptEdit
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.color.MaterialColors
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements ColorListener so that taps on the color swatches built by colorChoices arrive in
 * onColorClicked.
 */
class TextCompositionActivity : ThemedActivity(), ColorListener {
    /**
     * Holds the script text together with its selection. script reads only the text, and
     * editScript is the single writer that decides whether the change needs a rebuild.
     */
    private val scriptValue = mutableStateOf(TextFieldValue())
    /**
     * Raised by the preview's T pill to ask the script input for focus. scriptInputContent lowers
     * it through onFocusHandled, and hideScriptKeyboard also lowers it.
     */
    private val scriptFocusRequested = mutableStateOf(false)
    /**
     * Backing state for timedChecked. It is also passed to SharedCheckboxControls as
     * refreshVersion, so the checkbox redraws when code elsewhere changes the value.
     */
    private val timedState = mutableStateOf(false)
    /**
     * Content URI string taken from the "pip_base" extra; onCreate finishes immediately when that
     * extra is absent.
     */
    internal var source = ""
    internal var video = false
    /**
     * Turns true only after the metadata load and saved-state restore in onCreate. This setter and
     * the processing setter both compute timingEnabled as ready && !processing, so either order of
     * change leaves the controls' enabled state right.
     */
    private var ready = false
        set(value) {
            field = value
            timingEnabled.value = value && !processing
        }
    /**
     * True while an export runs. Besides gating timingEnabled it disables the header, and
     * createButton, the swatches and most entry points ignore input while it is set.
     */
    internal var processing = false
        set(value) {
            field = value
            timingEnabled.value = ready && !value
            headerEnabled.value = !value
        }
    /**
     * Set while fields are loaded from a snapshot or from saved state. The timedChecked and
     * wordCaptions setters, editScript and remember then skip their rebuild and history work, so
     * every loader must set it back to false afterwards.
     */
    private var restoring = false
    /**
     * Source size in pixels, filled by readSourceMetadata. The font limits, the artwork size and
     * the stage scale in place are all derived from these two values.
     */
    internal var width = 1
    internal var height = 1
    /**
     * Composition length in milliseconds. For video it comes from metadata; for a photo it
     * defaults to 5 s, is restored from saved state or is set by durationDialog.
     */
    internal var duration = 5_000L
    private val previewPlaying = mutableStateOf(false)
    /**
     * The initial 5_000 values here and in timingUi match the default duration, so the timeline
     * and timing controls agree before the first rebuild.
     */
    private val previewPosition = mutableStateOf(TextPreviewPosition(0L, 5_000L))
    private val timingEnabled = mutableStateOf(false)
    private val timingUi = mutableStateOf(TextCompositionTiming(0L, 5_000L, 5_000L))
    /**
     * Index of the open tab as set by selectTab: 0 text, 1 timing, 2 style. The back handler and
     * the header's commit action both branch on it.
     */
    private var activeTab = 0

    /**
     * Preview clock in milliseconds, kept within 0..duration by seekPreview and by the modulo in
     * tick.
     */
    private var position = 0L
    private var playing = false
        set(value) {
            field = value
            previewPlaying.value = value
        }
    /**
     * Uptime in milliseconds at the last photo-clock advance. playPreview resets it so time spent
     * paused is not added on resume.
     */
    private var lastTick = 0L
    /**
     * While either drag flag is true, remember still syncs the section but skips history, so a
     * whole gesture becomes one undo step recorded when the finger lifts.
     */
    private var dragging = false
    private var timingDragging = false

    /**
     * Text size in source pixels. onCreate replaces it with 10% of the source height once metadata
     * is known.
     */
    private var font = 48f
    private var color = android.graphics.Color.WHITE
    /**
     * Text position as fractions of the free space left beside the text image, from 0 to 1 on each
     * axis. The default 0.95 vertical places the text near the bottom edge.
     */
    private var textX = 0.5f
    private var textY = 0.95f
    /**
     * Text held in the currently drawn selected-section bitmap. rebuild sets it to null so the
     * next refreshText always draws a fresh bitmap.
     */
    private var shown: String? = null
    /**
     * Null clip bounds mean the media start and the full duration. The timing range slider stores
     * null when a thumb sits at either edge.
     */
    private var clipStart: Long? = null
    private var clipEnd: Long? = null
    private var look = TextLook.CLASSIC
    private var motion = TextMotion.STILL
    private var motionSpeed = 1f
    /**
     * Reveal count of the current bitmap. rebuild writes Int.MAX_VALUE together with shown = null,
     * and refreshText redraws whenever the pose's reveal differs.
     */
    private var shownReveal = Int.MAX_VALUE
    private val previewRate = mutableFloatStateOf(1f)
    /**
     * The setter clamps to MIN_PREVIEW_SPEED..MAX_PREVIEW_SPEED, so 3 becomes 2, and pushes the
     * result to the Compose rate state and the player when one exists.
     */
    private var previewSpeed = 1f
        set(value) {
            field = value.coerceIn(MIN_PREVIEW_SPEED, MAX_PREVIEW_SPEED)
            previewRate.floatValue = field
            player?.setPlaybackSpeed(field)
        }
    /**
     * Every swatch except the custom-picker entry, from both color rows, paired with its color.
     * rebuild outlines the swatches whose color equals the current color.
     */
    private val colorSwatches = mutableListOf<Pair<TextView, Int>>()
    /**
     * True while the text tab is open, as set by selectTab; passed to TextEditorHeader as its
     * first argument.
     */
    private val headerEntry = mutableStateOf(true)
    private val headerEnabled = mutableStateOf(true)
    private val previewMuted = mutableStateOf(false)
    /**
     * One EditState per text section. The entry at selectedSection is stale while the user edits,
     * until syncSection copies the live fields back into it.
     */
    private val sections = mutableListOf<EditState>()
    private var selectedSection = 0
    /**
     * Section count and selected index shown by the sections bar. updateSections writes it only
     * when either value changes.
     */
    private val sectionUi = mutableStateOf(TextSectionSelection(0, 0))
    /**
     * Cues of the selected section's timeline, recomputed in each rebuild and searched by
     * refreshText for the cue covering position.
     */
    private var activeCues: List<TextCue> = emptyList()
    /**
     * Artwork for the selected section. It stays null until the first rebuild, and refreshText and
     * place return early while it is null.
     */
    private var art: TextArtwork? = null
    /**
     * One overlay per non-selected section that has non-blank text, drawn beneath or above box
     * according to section order.
     */
    private val otherPreviews = mutableListOf<OtherPreview>()
    /**
     * The non-selected sections as last drawn. Setting it to null forces rebuildOtherPreviews to
     * redraw on its next call.
     */
    private var otherSignature: List<EditState>? = null
    /**
     * Keeps at most 60 entries, each holding a full copy of the section list and the selected
     * index.
     */
    private val history = EditorHistory<HistoryState>(limit = 60)
    /**
     * Set while undo, redo or reset replays state, so the rebuild that follows syncs the section
     * without recording a new history entry.
     */
    private var applyingHistory = false
    /**
     * Caption rate. CaptionControls steps it by 0.25 within 0.25..8, and the private setter
     * mirrors each value into captionRate for Compose.
     */
    private var speed = 2.0
        private set(value) {
            field = value
            captionRate.doubleValue = value
        }
    private val captionRate = mutableDoubleStateOf(2.0)
    /**
     * The running export coroutine, cleared when exportText returns and cancelled in onDestroy.
     */
    private var job: Job? = null
    private var player: ExoPlayer? = null
    /**
     * Bitmap currently shown by image. It is recycled whenever replaced or dropped, always after
     * the ImageView has been given the new drawable or null.
     */
    private var bitmap: Bitmap? = null
    private lateinit var durationButton: Button
    private var fullscreen = false
    /**
     * Set in onCreate. The back handler tries it first while fullscreen is on.
     */
    private var toggleFullscreen: (() -> Unit)? = null
    /**
     * Non-null while the style or motion sheet replaces the settings page. Invoking it restores
     * the page and nulls itself, and styleSheet will not open a second sheet while it is set.
     */
    private var closeEffects: (() -> Unit)? = null
    internal lateinit var backgroundWork: EditorBackgroundWork
    private lateinit var box: FrameLayout
    private lateinit var others: FrameLayout
    internal lateinit var status: TextView
    internal lateinit var progress: ProgressBar
    private lateinit var stage: FrameLayout
    private lateinit var media: FrameLayout
    private lateinit var image: ImageView
    private lateinit var settingsScroll: ScrollView
    private lateinit var contentPreview: TextView
    /**
     * When motionPreviewCue is non-null, refreshText draws that cue at its start plus the uptime
     * elapsed since motionPreviewStarted, capped 1 ms before its end, instead of at position.
     * pause, playPreview and styleSheetRestore clear the cue.
     */
    private var motionPreviewStarted = 0L
    private var motionPreviewCue: TextCue? = null

    // 1 while captions are shown word by word, 0 otherwise
    private val wordModeVersion = mutableIntStateOf(0)

    /**
     * Bound to the main looper, so tick runs on the UI thread and may touch views and fields
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs every 33 ms from onResume until onPause. For video it reads the player position. For a
     * photo it advances position by elapsed uptime times previewSpeed and wraps modulo duration:
     * at duration 5000, position 4950, 66 ms elapsed at speed 1 gives 5016 % 5000 = 16.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (ready && !processing) {
                if (video && playing) position = player?.currentPosition ?: position
                else if (!video && playing) {
                    val now = SystemClock.uptimeMillis()
                    position = (position + ((now - lastTick) * previewSpeed).toLong()) % duration
                    lastTick = now
                }
                refreshText()
            }
            // Reposts even when not ready or while processing, so the loop keeps running until
            // onPause or onDestroy removes it.
            handler.postDelayed(this, 33L)
        }
    }

    private val script: String
        get() = scriptValue.value.text

    /**
     * The setter ignores a value equal to the current one and rebuilds only when ready and not
     * restoring, so loaders can assign it freely.
     */
    private var timedChecked: Boolean
        get() = timedState.value
        set(value) {
            if (timedState.value == value) return
            timedState.value = value
            if (ready && !restoring) rebuild()
        }

    /**
     * Turning word captions on for a photo also turns on timedChecked, whose own setter may
     * rebuild before this setter's rebuild runs.
     */
    private var wordCaptions: Boolean
        get() = wordModeVersion.intValue == 1
        set(checked) {
            if (wordCaptions == checked) return
            wordModeVersion.intValue = if (checked) 1 else 0
            if (checked && !video) timedChecked = true
            if (ready && !restoring) {
                rebuild()
                // Jump back to the section start when no caption covers the current position
                if (checked && activeCues.none { position >= it.startMs && position < it.endMs }) {
                    pause()
                    seekPreview(clipStart ?: 0L)
                }
            }
        }

    /**
     * Copies every live field into an immutable EditState, including duration, so each section
     * keeps the duration it was edited with.
     */
    private fun snapshot() = EditState(
        text = script,
        x = textX,
        y = textY,
        size = font,
        color = color,
        start = clipStart,
        end = clipEnd,
        speed = speed,
        words = wordCaptions,
        timed = timedChecked,
        duration = duration,
        look = look,
        motion = motion,
        motionSpeed = motionSpeed
    )

    /**
     * On an empty list it adds the first snapshot; otherwise it overwrites the selected entry.
     * Callers must run it before changing selectedSection, or the live edits are lost.
     */
    private fun syncSection() {
        if (sections.isEmpty()) sections.add(snapshot()) else sections[selectedSection] = snapshot()
    }

    /**
     * Always syncs when ready and not restoring, but records history only outside replay and
     * drags. toList hands the history its own list, so later changes to sections leave recorded
     * entries untouched.
     */
    private fun remember() {
        if (!ready || restoring) return
        syncSection()
        if (applyingHistory || dragging || timingDragging) return
        history.record(HistoryState(sections.toList(), selectedSection))
    }

    /**
     * Wired to the header's options action. It resets only the selected section's fields and keeps
     * other sections. While restoring and applyingHistory are set the setters neither rebuild nor
     * record; both are cleared before the final rebuild, so the reset becomes exactly one history
     * entry. Nothing happens before the first recorded state exists.
     */
    internal fun resetTextEdits() {
        if (processing || history.current == null) return
        applyingHistory = true
        restoring = true
        look = TextLook.CLASSIC
        motion = TextMotion.STILL
        motionSpeed = 1f
        replaceScript("")
        textX = 0.5f
        textY = 0.95f
        // Default size is 10% of the source height, the same default onCreate applies after
        // loading metadata.
        font = height * 0.1f
        color = android.graphics.Color.WHITE
        clipStart = null
        clipEnd = null
        speed = 2.0
        wordCaptions = false
        timedChecked = false
        restoring = false
        applyingHistory = false
        rebuild()
    }

    /**
     * Copies a snapshot into the live fields under restoring. It neither sets duration nor
     * rebuilds; callers such as restoreEdit and selectSection do both.
     */
    private fun loadSection(value: EditState) {
        restoring = true
        look = value.look
        motion = value.motion
        motionSpeed = value.motionSpeed
        replaceScript(value.text)
        textX = value.x
        textY = value.y
        font = value.size
        color = value.color
        clipStart = value.start
        clipEnd = value.end
        speed = value.speed
        wordCaptions = value.words
        timedChecked = value.timed
        restoring = false
    }

    /**
     * Undo and redo pass null at either end of history, which is ignored. The try/finally
     * guarantees applyingHistory is cleared even if the replay throws, or every later edit would
     * stop recording.
     */
    private fun restoreEdit(state: HistoryState?) {
        if (state == null) return
        pause()
        applyingHistory = true
        try {
            sections.clear()
            sections.addAll(state.sections)
            selectedSection = state.selected
            // Duration is restored from the selected snapshot before loading it, so clamps in
            // later steps use that section's length.
            duration = sections[selectedSection].duration
            loadSection(sections[selectedSection])
            position = position.coerceAtMost(duration)
            player?.seekTo(position)
            rebuild()
        } finally {
            applyingHistory = false
        }
    }

    /**
     * Ignores out-of-range indices and a repeat selection. It syncs the outgoing section first,
     * then moves the playhead to the new section's start, clamped to duration.
     */
    internal fun selectSection(index: Int) {
        if (!ready || processing || index == selectedSection || index !in sections.indices) return
        pause()
        syncSection()
        selectedSection = index
        loadSection(sections[index])
        position = (clipStart ?: 0L).coerceAtMost(duration)
        player?.seekTo(position)
        rebuild()
    }

    /**
     * The new section starts where the current one ends when that end lies inside the media,
     * otherwise at the playhead, clamped to 0..duration-1. With duration 10000 and clipEnd 4000
     * the new section spans 4000..10000 and is marked timed.
     */
    internal fun addSection() {
        if (!ready || processing) return
        pause()
        syncSection()
        val start = (clipEnd?.takeIf { it < duration } ?: position).coerceIn(0L, duration - 1L)
        sections += EditState(
            text = "",
            x = 0.5f,
            y = 0.95f,
            size = height * 0.1f,
            color = android.graphics.Color.WHITE,
            start = start,
            end = duration,
            speed = 2.0,
            words = false,
            timed = true,
            duration = duration
        )
        selectedSection = sections.lastIndex
        loadSection(sections.last())
        position = start
        player?.seekTo(position)
        rebuild()
    }

    /**
     * At least one section always remains. The selection is clamped to the new last index, so
     * removing index 2 of 3 selects index 1.
     */
    internal fun removeSection() {
        if (!ready || processing || sections.size <= 1) return
        sections.removeAt(selectedSection)
        selectedSection = selectedSection.coerceAtMost(sections.lastIndex)
        loadSection(sections[selectedSection])
        rebuild()
    }

    /**
     * Nulling otherSignature forces overlays to redraw whenever count or selection changes. Box's
     * slot among the overlays depends on the selected index, and sections [A, A] give the same
     * signature [A] whichever one is selected.
     */
    private fun updateSections() {
        val next = TextSectionSelection(sections.size, selectedSection)
        if (sectionUi.value == next) return
        sectionUi.value = next
        otherSignature = null
    }

    /**
     * Detaches each bitmap before recycling it. removeAllViews also removes box, which
     * rebuildOtherPreviews adds back at the selected index.
     */
    private fun clearOtherPreviews() {
        otherPreviews.forEach {
            it.image.setImageDrawable(null)
            it.bitmap?.recycle()
        }
        otherPreviews.clear()
        others.removeAllViews()
    }

    /**
     * Skips work when the non-selected sections are unchanged. Otherwise it recreates views in
     * section order, so stacking follows section order with box at the selected slot. Blank
     * sections get no view, and bitmaps are created lazily by refreshText.
     */
    private fun rebuildOtherPreviews() {
        val signature = sections.filterIndexed { index, _ -> index != selectedSection }
        if (signature == otherSignature) return
        otherSignature = signature
        clearOtherPreviews()
        sections.forEachIndexed { index, section ->
            if (index == selectedSection) others.addView(box)
            else if (section.text.isNotBlank()) {
                // A null start becomes 0 and a null end becomes duration. The end is forced to at
                // least start + 1, so each timeline is at least 1 ms long.
                val start = (section.start ?: 0L).coerceAtMost(duration - 1L)
                val timeline = TextTimeline(
                    section.text, start,
                    (section.end ?: duration).coerceIn(start + 1L, duration),
                    section.speed, section.words
                )
                val drawing = TextArtwork.forTimeline(
                    timeline, width, height, section.size, section.color, section.look
                )
                val view = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_XY }
                others.addView(view)
                otherPreviews += OtherPreview(section, drawing, view, timeline.cues())
            }
        }
    }

    /**
     * Null clip bounds are stored as -1, which sectionFrom's takeIf turns back into null. Enums
     * are stored by name.
     */
    private fun sectionBundle(section: EditState) = Bundle().apply {
        putString("text", section.text)
        putFloat("x", section.x)
        putFloat("y", section.y)
        putFloat("size", section.size)
        putInt("color", section.color)
        putLong("start", section.start ?: -1L)
        putLong("end", section.end ?: -1L)
        putDouble("speed", section.speed)
        putBoolean("words", section.words)
        putBoolean("timed", section.timed)
        putLong("duration", section.duration)
        putString("look", section.look.name)
        putString("motion", section.motion.name)
        putFloat("motionSpeed", section.motionSpeed)
    }

    /**
     * Missing keys fall back to defaults; size and duration fall back to the current font and
     * duration.
     */
    private fun sectionFrom(bundle: Bundle) = EditState(
        text = bundle.getString("text", ""), x = bundle.getFloat("x", .5f),
        y = bundle.getFloat("y", .95f), size = bundle.getFloat("size", font),
        color = bundle.getInt("color", android.graphics.Color.WHITE),
        start = bundle.getLong("start", -1L).takeIf { it >= 0 },
        end = bundle.getLong("end", -1L).takeIf { it >= 0 },
        speed = bundle.getDouble("speed", 2.0),
        words = bundle.getBoolean("words"), timed = bundle.getBoolean("timed"),
        duration = bundle.getLong("duration", duration),
        look = TextLook.stored(bundle.getString("look")),
        motion = TextMotion.stored(bundle.getString("motion")),
        motionSpeed = bundle.getFloat("motionSpeed", 1f)
    )

    /**
     * Rounded background with a 16dp corner radius and an optional 1dp stroke, shared by buttons
     * and panels.
     */
    private fun rounded(color: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(16).toFloat(); stroke?.let { setStroke(dp(1), it) }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Without a source the activity finishes and returns before any view exists; onDestroy's
        // isInitialized checks cover that path.
        source = intent.getStringExtra("pip_base") ?: run { finish(); return }
        video = intent.getBooleanExtra("pip_base_video", false)
        val surface = MaterialColors.getColor(this, app.iso.gk.R.attr.colorSurface, android.graphics.Color.BLACK)
        val accent = MaterialColors.getColor(this, app.iso.gk.R.attr.colorPrimary, android.graphics.Color.LTGRAY)
        val ink = MaterialColors.getColor(this, app.iso.gk.R.attr.colorOnSurface, android.graphics.Color.WHITE)
        val panel = MaterialColors.getColor(this, app.iso.gk.R.attr.colorSurfaceContainer, surface)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(surface); fitsSystemWindows = true; setPadding(dp(8), 0, dp(8), dp(4)) }
        // The header is composed before selectTab's arguments exist, so it receives this holder,
        // which is filled further down once the panes and tab buttons are built.
        val finishEntry = Ref.ObjectRef<(() -> Unit)?>()
        var openEntry: (() -> Unit)? = null
        val headerTextStyle = TextStyle(color = Color(ink), fontFamily = FontFamily(TextView(this).typeface))
        val header = ComposeView(this).apply { setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool); setContent { SharedAndroidTheme(this@apply) {
                HeaderContent(headerTextStyle, surface, panel, accent, finishEntry, ::resetTextEdits) } } }
        root.addView(header, LinearLayout.LayoutParams(-1, -2))

        // View tree: stage holds media, which place sizes to the source aspect ratio. media holds
        // others, which holds box. box holds the text image and the resize handle.
        stage = FrameLayout(this).apply { clipChildren = false; setBackgroundColor(surface) }; root.addView(stage, LinearLayout.LayoutParams(-1, 0, 1f))
        media = FrameLayout(this).apply { clipChildren = false }.also(stage::addView)
        others = FrameLayout(this).apply { clipChildren = false }.also { media.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        box = FrameLayout(this).apply { clipChildren = false; contentDescription = "Drag text to position"; background = TextSelectionOutline(resources.displayMetrics.density) }.also(others::addView)
        image = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_XY }.also { box.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        val startX = Ref.FloatRef(); val startY = Ref.FloatRef()
        // ACTION_DOWN stores where the finger went down; each move shifts the text by its own
        // increment as a fraction of the free space (onPreviewTouch).
        val moveText = View.OnTouchListener { _, event -> onPreviewTouch(startX, startY, event) }
        image.setOnTouchListener(moveText); box.setOnTouchListener(moveText)
        val handle = TextResizeHandle(this).apply { contentDescription = "Drag diagonally to resize text" }
        box.addView(handle, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.BOTTOM or Gravity.END))
        // startX and startY are shared with moveText, which is safe because every ACTION_DOWN
        // resets them.
        handle.setOnTouchListener { _, event -> onResizeTouch(startX, startY, handle, event) }
        val previewText = TextStyle(color = Color(ink), fontFamily = FontFamily(TextView(this).typeface))
        stage.addView(
            createPreviewHost { SharedPreviewAffordancePill("T", contentDescription = "Click box and type to update preview.", modifier = Modifier.size(48.dp), onClick = { openEntry?.invoke(); scriptFocusRequested.value = true }) },
            FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER),
        )
        if (video) stage.addView(createPreviewHost { SharedPreviewAffordancePill("↕", contentDescription = "Drag vertically to reorder and long-press to remove clips.", modifier = Modifier.size(44.dp), onClick = {}) }, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.BOTTOM or Gravity.END))
        // Play and pause, the preview timeline and, for video, the mute button.
        val transport = createPreviewHost { Row(verticalAlignment = Alignment.CenterVertically) {
            PreviewPlayContent(); Box(Modifier.weight(1f)) { TimelineContent(previewText, accent, ::clockLabel) }; if (video) MuteContent() }
        }
        root.addView(transport, LinearLayout.LayoutParams(-1, -2))

        val controls = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = rounded(panel); setPadding(dp(8), dp(4), dp(8), dp(4)) }
        root.addView(controls)
        val controlTitle = TextView(this).apply { setTextColor(ink); textSize = 20f; setTypeface(typeface, Typeface.BOLD); setPadding(dp(8), dp(6), dp(8), dp(2)) }
        controls.addView(controlTitle)
        val controlSummary = TextView(this).apply { setTextColor(ink); alpha = 0.75f; textSize = 12f; setPadding(dp(8), 0, dp(8), dp(6)) }
        controls.addView(controlSummary)

        controls.addView(createPreviewHost { ConnectedChoiceTabs(listOf("Text", "Timing", "Style"), activeTab, {}, selectedColor = Color(surface), onSelected = previewText.color, active = Color(accent)) }, LinearLayout.LayoutParams(-1, -2))
        val tabStrip = LinearLayout(this).also(controls::addView)
        val panes = List(3) { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
        val paneScroll = ScrollView(this).apply { isFillViewport = true }.also { settingsScroll = it }
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Landscape uses 128dp. Portrait uses 36% of the screen height clamped to 220..360dp, so
        // an 800dp screen gets 288dp.
        controls.addView(paneScroll, LinearLayout.LayoutParams(-1, dp(if (landscape) 128 else (resources.configuration.screenHeightDp * 0.36f).toInt().coerceIn(220, 360))))
        // Adds each drag delta to the scroll height with a floor of 0. It is attached only in
        // portrait.
        val resizeHandle = PanelResizeHandle(this, true) { delta -> paneScroll.layoutParams = paneScroll.layoutParams.also { it.height = (it.height + delta).toInt().coerceAtLeast(0) } }
        resizeHandle.text = "━"; resizeHandle.textSize = 20f; resizeHandle.setTextColor(ink); resizeHandle.alpha = .45f; resizeHandle.setBackgroundColor(android.graphics.Color.TRANSPARENT); resizeHandle.contentDescription = "Drag to resize text settings"
        // In landscape the stage and transport move into a left column and the controls take the
        // right half, with the scroll filling the remaining height.
        if (!landscape) controls.addView(resizeHandle, 0, LinearLayout.LayoutParams(-1, dp(24)))
        else { root.removeView(stage); root.removeView(transport); root.removeView(controls); val row = LinearLayout(this).also { root.addView(it, LinearLayout.LayoutParams(-1, 0, 1f)) }; val preview = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { row.addView(it, LinearLayout.LayoutParams(0, -1, 1f)) }; preview.addView(stage, LinearLayout.LayoutParams(-1, 0, 1f)); preview.addView(transport); row.addView(controls, LinearLayout.LayoutParams(0, -1, 1f)); paneScroll.layoutParams = LinearLayout.LayoutParams(-1, 0, 1f) }
        val tabButtons = mutableListOf<Button>()
        openEntry = { selectTab(this, paneScroll, controlTitle, controlSummary, tabStrip, panes, tabButtons, surface, ink, accent, panel, 0) }
        finishEntry.element = { selectTab(this, paneScroll, controlTitle, controlSummary, tabStrip, panes, tabButtons, surface, ink, accent, panel, 1) }
        // Back closes fullscreen first, then an open effects sheet. On the timing tab it returns
        // to the text tab; on the text or style tab it finishes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { when { fullscreen -> toggleFullscreen?.invoke(); closeEffects != null -> closeEffects?.invoke(); activeTab != 1 -> finish(); else -> openEntry?.invoke() } } })
        listOf("Text", "Timing", "Style").forEachIndexed { index, label -> tabButtons += createButton(ink, panel, tabStrip, label) { selectTab(this, paneScroll, controlTitle, controlSummary, tabStrip, panes, tabButtons, surface, ink, accent, panel, index) }.apply { contentDescription = "$label settings" } }

        panes[0].addView(createPreviewHost { scriptInputContent(this, previewText, surface, accent) }, LinearLayout.LayoutParams(-1, -2))
        addCaptionControls(panes[0], CaptionControlsPlacement.ENTRY, ink, surface, panel)
        addCaption(panes[0], ink, "Text color")
        panes[0].addView(colorChoices(ink, panel), LinearLayout.LayoutParams(-1, dp(48)))
        createButton(ink, panel, panes[0], "Aa   Style & size") { styleSheet(editMotion = false) }.also { b: Button -> b.contentDescription = "Text appearance settings"; b.setCompoundDrawablesWithIntrinsicBounds(0, 0, app.iso.gk.R.drawable.ic_arrow_right, 0) }
            .also { it.layoutParams = LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) }; it.gravity = Gravity.CENTER_VERTICAL; it.setPadding(dp(12), 0, dp(12), 0) }
        createButton(ink, panel, panes[0], "▷   Motion") { styleSheet(editMotion = true) }.also { b: Button -> b.contentDescription = "Text motion settings"; b.setCompoundDrawablesWithIntrinsicBounds(0, 0, app.iso.gk.R.drawable.ic_arrow_right, 0) }
            .also { it.layoutParams = LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(6) }; it.gravity = Gravity.CENTER_VERTICAL; it.setPadding(dp(12), 0, dp(12), 0) }
        addCaption(panes[0], ink, "Drag the outlined text to move it. Drag the corner handle to resize it.")
        // Assigned through the setter, which clamps the value. player is still null here, so only
        // the Compose rate changes; the player receives previewSpeed when it is created.
        previewSpeed = savedInstanceState?.getFloat("previewSpeed", 1f) ?: 1f

        // Keyed on timingEnabled, so the slider's local size reloads from font whenever ready or
        // processing changes. The range of 1.5% to 40% of height matches the clamp in
        // onResizeTouch.
        panes[0].addView(createPreviewHost { var size by remember(timingEnabled.value) { mutableFloatStateOf(font) }; SettingsSlider("Font size: ${size.toInt()}", size, { size = it; font = it; rebuild() }, Modifier.fillMaxWidth(), height * .015f..height * .40f, active = Color(accent)) }, LinearLayout.LayoutParams(-1, -2))

        val timingFont = FontFamily(TextView(this).typeface)
        val pipTextStyle = TextStyle(color = Color(ink), fontSize = 10.sp, fontFamily = timingFont)
        panes[1].addView(timingHost { TextTimingRange(timingUi.value, timingEnabled.value, pipTextStyle, Color(accent), ::clockLabel, onAdjustment = ::adjustTimingRange, onAdjustmentFinished = ::finishTimingAdjustment) }, LinearLayout.LayoutParams(-1, -2))
        val timingInsets = mutableStateOf(24.dp)
        val timingRange = timingHost {
            // The selection is remembered once from the clip bounds at first composition.
            var selection by remember { mutableStateOf((clipStart ?: 0L).toFloat()..(clipEnd ?: duration).toFloat()) }
            Column(Modifier.fillMaxWidth().padding(horizontal = timingInsets.value)) {
                Text("${clockLabel(selection.start.toLong())}–${clockLabel(selection.endInclusive.toLong())}", style = pipTextStyle)
                RangeSlider(
                    value = selection,
                    onValueChange = {
                        selection = it
                        clipStart = it.start.toLong().takeUnless { start -> start <= 0 }
                        clipEnd = it.endInclusive.toLong().takeUnless { end -> end >= duration }
                        if (!video) timedChecked = true
                        rebuild()
                    },
                    valueRange = 0f..duration.toFloat(),
                    colors = SliderDefaults.colors(thumbColor = Color(accent), activeTrackColor = Color(accent)),
                )
            }
        }
        timingRange.tag = "shared.text.timing.range"
        // Pads the range slider by 24dp plus the left system-bar inset converted to dp.
        ViewCompat.setOnApplyWindowInsetsListener(timingRange) { view, insets -> val value = insets.getInsets(WindowInsetsCompat.Type.systemBars()); timingInsets.value = (24 + value.left / view.resources.displayMetrics.density).dp; insets }
        panes[1].addView(timingRange, LinearLayout.LayoutParams(-1, -2))
        addCaptionControls(panes[1], CaptionControlsPlacement.TIMING, ink, surface, panel)
        SharedCheckboxControls.add(panes[1], "Timed · save as video", { timedChecked }, textReference = CheckBox(this).apply { setTextColor(ink) }, refreshVersion = timedState, change = { timedChecked = it }).visibility = if (video) View.GONE else View.VISIBLE
        durationButton = createButton(ink, panel, panes[1], "Duration") { durationDialog() }
        durationButton.visibility = if (video) View.GONE else View.VISIBLE

        val contentCard = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = rounded(surface); setPadding(dp(8), dp(6), dp(8), dp(6)) }
        addCaption(contentCard, ink, "Text content")
        val contentRow = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }.also(contentCard::addView)
        contentPreview = TextView(this).apply { setTextColor(ink); textSize = 12f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        contentRow.addView(contentPreview, LinearLayout.LayoutParams(0, dp(48), 1f))
        createButton(ink, panel, contentRow, "✎ Edit") { selectTab(this, paneScroll, controlTitle, controlSummary, tabStrip, panes, tabButtons, surface, ink, accent, panel, 0) }.apply { contentDescription = "Edit text content"; layoutParams = LinearLayout.LayoutParams(dp(72), dp(48)) }
        addCaption(panes[2], ink, "Text color")
        val colors = colorChoices(ink, panel)
        panes[2].addView(colors, LinearLayout.LayoutParams(-1, dp(48)))
        val sizeRow = LinearLayout(this)
        panes[2].addView(sizeRow)
        createButton(ink, panel, sizeRow, "Smaller") { font *= .85f; rebuild() }
        createButton(ink, panel, sizeRow, "Larger") { font *= 1.15f; rebuild() }
        addCaption(panes[2], ink, "You can also drag the corner handle to resize the text.")
        // Opens the tab saved in state, clamped to 0..2, or the text tab on a fresh start.
        selectTab(this, paneScroll, controlTitle, controlSummary, tabStrip, panes, tabButtons, surface, ink, accent, panel, savedInstanceState?.getInt("tab", 0)?.coerceIn(0, 2) ?: 0)

        val exportBar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; background = rounded(panel); setPadding(dp(8), dp(4), dp(8), dp(4)) }
        root.addView(exportBar, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        val exportBody = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { exportBar.addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
        status = TextView(this).apply { setTextColor(ink); textSize = 12f; setPadding(dp(4), dp(4), dp(4), dp(4)) }.also(exportBody::addView)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; visibility = View.GONE }.also { exportBody.addView(it, LinearLayout.LayoutParams(-1, dp(5))) }
        val expand = ImageButton(this).apply { setImageResource(app.iso.gk.R.drawable.ic_expand_viewer); imageTintList = ColorStateList.valueOf(ink); contentDescription = "Expand text preview"; setBackgroundResource(app.iso.gk.R.drawable.shape_circular_transparent) }
        stage.addView(expand, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END or Gravity.BOTTOM).apply { bottomMargin = if (video) dp(52) else 0 })
        // Hides every part except the stage. The resulting stage size change reaches the layout
        // listener below, which rebuilds.
        toggleFullscreen = { fullscreen = !fullscreen; val focused = fullscreen; header.visibility = if (focused) View.GONE else View.VISIBLE; controls.visibility = if (focused) View.GONE else View.VISIBLE; transport.visibility = if (focused) View.GONE else View.VISIBLE; exportBar.visibility = if (focused) View.GONE else View.VISIBLE; expand.isActivated = focused; stage.requestLayout() }
        expand.setOnClickListener { toggleFullscreen?.invoke() }
        setContentView(root)
        // The three lambdas are the export-state queries described on startBackgroundExport and
        // the two methods after it.
        backgroundWork = EditorBackgroundWork(this, { startBackgroundExport() }, { cancelBackgroundExport() }, { onBackgroundExportDone() })
        val backgroundColumn = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }.also { exportBar.addView(it, LinearLayout.LayoutParams(dp(148), -2)) }
        backgroundWork.addButton(backgroundColumn)
        (backgroundColumn.getChildAt(0) as Button).apply { textSize = 11f; minimumWidth = 0; setPadding(dp(6), 0, dp(6), 0); setTextColor(ink); background = rounded(surface); layoutParams = LinearLayout.LayoutParams(-1, dp(48)) }
        backgroundColumn.getChildAt(1).visibility = View.GONE
        backgroundColumn.getChildAt(0).contentDescription = "Continue in background. Keep obvoTo open until processing completes."

        // Shows the background-work column only while the progress bar is visible, and rechecks on
        // every layout pass.
        root.viewTreeObserver.addOnGlobalLayoutListener {
            backgroundColumn.visibility = if (progress.visibility == View.VISIBLE) View.VISIBLE else View.GONE }
        // Only real size changes trigger a rebuild, which lets place recompute the stage scale.
        stage.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) rebuild() }
        lifecycleScope.launch {
            try {
                // Width, height and, for video, duration come from the source's metadata
                // (readSourceMetadata), which throws when they can't be read.
                withContext(Dispatchers.IO) { readSourceMetadata() }
                // Default font is 10% of the source height, so a 1080-pixel-high source starts at
                // 108.
                font = height * .10f
                if (video) { player = DecoderResources.createPlayer(this@TextCompositionActivity).apply { repeatMode = Player.REPEAT_MODE_ALL; setMediaItem(MediaItem.fromUri(source)); setPlaybackSpeed(previewSpeed); prepare() }
                    layoutInflater.inflate(app.iso.gk.R.layout.pip_composition_player, media, false).let { it as PlayerView }.apply { this.player = this@TextCompositionActivity.player; useController = false }.also { media.addView(it, 0, FrameLayout.LayoutParams(-1, -1)) } }
                else ImageView(this@TextCompositionActivity).apply { scaleType = ImageView.ScaleType.FIT_XY }.also { media.addView(it, 0, FrameLayout.LayoutParams(-1, -1)); Glide.with(this@TextCompositionActivity).load(source).into(it) }
                // Suppresses setter rebuilds and history while saved values are applied. ready is
                // set only afterwards, so the single rebuild below records the restored state.
                restoring = true
                savedInstanceState?.let {
                    replaceScript(it.getString("script", "")); textX = it.getFloat("px", textX); textY = it.getFloat("py", textY); font = it.getFloat("font", font)
                    // Duration is restored only for photos, because a video's duration comes from
                    // its metadata.
                    speed = it.getDouble("speed", speed); color = it.getInt("color", color); if (!video) duration = it.getLong("duration", duration)
                    clipStart = it.getLong("a", -1).takeIf { start -> start >= 0 }; clipEnd = it.getLong("b", -1).takeIf { end -> end >= 0 }
                    wordCaptions = it.getBoolean("words"); timedChecked = it.getBoolean("timed"); position = it.getLong("position"); player?.seekTo(position) }
                val deserializedSections = savedInstanceState?.getParcelableArrayList<Bundle>("sections")
                // When a saved section list exists it replaces the single-section fields just
                // read, and the selected section is loaded into the live fields.
                if (!deserializedSections.isNullOrEmpty()) {
                    sections += deserializedSections.map { sectionFrom(it) }; selectedSection = savedInstanceState!!.getInt("selectedSection", 0).coerceIn(0, sections.lastIndex); loadSection(sections[selectedSection]) }
                restoring = false
                ready = true
                rebuild()
            } catch (error: Exception) { if (error is CancellationException) throw error; Toast.makeText(this@TextCompositionActivity, "Unable to open media", Toast.LENGTH_LONG).show(); finish() }
        }
    }

    /**
     * Clicks are ignored while processing. Each button is added with zero width and weight 1, so
     * buttons in one row share the width equally.
     */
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
        setOnClickListener { if (!processing) action() }
    }.also {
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
                // Reads activeTab at click time, so the same button changes role as tabs switch.
                if (!processing) {
                    // The text entry tab finishes entry; other tabs export.
                    if (activeTab == 0) finishEntry.element?.invoke() else export()
                }
            },
        )
    }

    /**
     * Always returns true to consume the gesture, including while not ready. Moves only call
     * place, without redrawing, and the single history entry is recorded on release.
     */
    private fun onPreviewTouch(
        startX: Ref.FloatRef,
        startY: Ref.FloatRef,
        event: MotionEvent
    ): Boolean {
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
                // image 200 wide, an 80 textX drag moves textX by 0.1. The divisor is at least 1, so an
                // image as large as the media cannot divide by zero, and the result stays within
                // 0..1.
                textX = (textX + (event.rawX - startX.element) /
                        (mediaW - image.width).coerceAtLeast(1)).coerceIn(0f, 1f)
                textY = (textY + (event.rawY - startY.element) /
                        (mediaH - image.height).coerceAtLeast(1)).coerceIn(0f, 1f)
                startX.element = event.rawX
                startY.element = event.rawY
                // Only repositions the existing views; the bitmap does not change while moving.
                place()
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                image.parent.requestDisallowInterceptTouchEvent(false)
                dragging = false
                // dragging is cleared before remember, so this call records the gesture's end
                // state.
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
                val delta = (event.rawX - startX.element + (event.rawY - startY.element)) / 2f
                // Scales relative to the box width, with a floor of dp(80) so a narrow box does
                // not make resizing overly sensitive. For example, a 400 textX box and a delta of 40
                // multiply the font by 1.1. The result is clamped to between 1.5% and 40% of
                // height.
                font = (
                        font * (1f + delta / max(dp(80).toFloat(), box.width.toFloat()))
                            ).coerceIn(height * .015f, height * .40f)
                startX.element = event.rawX
                startY.element = event.rawY
                // Redraws on every move; remember inside rebuild skips recording while dragging is
                // true.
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

    /**
     * Compositions are disposed when detached from the window, which happens whenever selectTab or
     * the effects sheet swaps pages.
     */
    private fun createPreviewHost(content: @Composable () -> Unit) =
        ComposeView(this).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent(content)
        }

    @Composable
    private fun PreviewPlayContent() {
        // Reads previewPlaying, which the playing setter updates, so the icon follows play and
        // pause from any source.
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
            artwork = painterResource(
                if (muted) R.drawable.ic_volume_off
                else R.drawable.ic_volume_on
            ),
            onClick = {
                previewMuted.value = !previewMuted.value
                player?.volume = if (previewMuted.value) 0f else 1f
            },
            label = if (muted) "Unmute preview audio"
            else "Mute preview audio",
            enabled = timingEnabled.value,
            targetSize = 32.dp,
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
                // A scrub pauses playback first, so the tick does not overwrite the chosen
                // position.
                if (playing) pause()
                seekPreview(it)
            },
        )
    }


    private fun addCaption(parent: LinearLayout, foreground: Int, label: String) {
        parent.addView(TextView(this).apply {
            text = label
            setTextColor(foreground)
            textSize = 13f
            setPadding(dp(8), dp(8), dp(8), dp(8))
        })
    }

    // The first entry opens the custom color picker; the others are fixed swatches.
    private fun colorChoices(foreground: Int, panel: Int): HorizontalScrollView {
        val chooser = LinearLayout(this)
        // Index 0 is drawn with the panel color and a plus sign, whatever its color in
        // Data.colors. Both color rows call this function, so colorSwatches collects swatches from
        // both.
        Data.colors.forEachIndexed { index, color ->
            val swatch = TextView(this).apply {
                gravity = Gravity.CENTER
                setTextColor(foreground)
                text = if (index == 0) "+" else ""
                textSize = 20f
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(if (index == 0) panel else color) }
            }
            chooser.addView(FrameLayout(this).apply {
                contentDescription = if (index == 0) "Choose custom text color" else "Text color ${Integer.toHexString(color)}"
                isClickable = true
                isFocusable = true
                setOnClickListener { if (!processing) onColorClicked(color, index) }
                addView(swatch, FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
            if (index != 0) colorSwatches += swatch to color
        }
        return HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(chooser) }
    }

    private fun timingHost(content: @Composable () -> Unit) = ComposeView(this).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        setContent(content)
    }

    companion object {
        @Composable
        private fun sectionsBarContent(activity: TextCompositionActivity, previewStyle: TextStyle, surface: Int, primary: Int) {
            val selection = activity.sectionUi.value
            val timing = activity.timingEnabled.value
            val surfaceColor = Color(surface)
            val primaryColor = Color(primary)
            val select = remember(activity) { activity::selectSection }
            val add = remember(activity) { activity::addSection }
            val remove = remember(activity) { activity::removeSection }
            TextSectionsBar(
                selection = selection,
                enabled = timing,
                textStyle = previewStyle,
                surface = surfaceColor,
                accent = primaryColor,
                onSelect = select,
                onAdd = add,
                onRemove = remove,
            )
        }

        // Resizes the controls panel by a drag delta, keeping it at least 128dp tall.
        private fun dragPanel(activity: TextCompositionActivity, scroll: ScrollView, delta: Float) {
            if (!activity.processing) {
                // The ceiling is stage height plus scroll height minus 120dp, never below 128dp.
                // The delta is subtracted, so a downward drag shrinks the panel: at density 1 with
                // stage 600 and scroll 300 the ceiling is 780, and a delta of -50 grows 300 to
                // 350.
                val maxHeight = (activity.stage.height + scroll.height - activity.dp(120)).coerceAtLeast(activity.dp(128))
                val params = scroll.layoutParams
                params.height = (params.height - delta).roundToInt().coerceIn(activity.dp(128), maxHeight)
                scroll.layoutParams = params
            }
        }

        /**
         * Closes an open effects sheet and ends any timing drag first, so that drag's rebuild
         * records history before the page changes. It then swaps the page into the scroll and
         * restyles the tab buttons.
         */
        private fun selectTab(
            activity: TextCompositionActivity,
            scroll: ScrollView,
            heading: TextView,
            explanation: TextView,
            tabs: LinearLayout,
            pages: List<LinearLayout>,
            tabButtons: List<Button>,
            surface: Int,
            foreground: Int,
            primary: Int,
            panel: Int,
            index: Int,
        ) {
            activity.closeEffects?.invoke()
            activity.finishTimingAdjustment()
            activity.activeTab = index
            val focused = index == 0
            // In portrait the panel takes a larger share of the screen while the content tab is open.
            if (activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                val params = scroll.layoutParams
                // Portrait uses 48% of screen height on the text tab and 36% on the others,
                // clamped to 220..460dp, so an 800dp screen gives 384 or 288.
                params.height = activity.dp(
                    (activity.resources.configuration.screenHeightDp * (if (focused) 0.48f else 0.36f)).toInt().coerceIn(220, 460)
                )
                scroll.layoutParams = params
            }
            activity.headerEntry.value = focused
            listOf(heading, explanation).forEach { it.visibility = if (focused) View.GONE else View.VISIBLE }
            // The tab strip is hidden on every call; navigation goes through the header, back
            // handling and the Edit button.
            tabs.visibility = View.GONE
            heading.text = listOf("Text content", "Text timing", "Text style")[index]
            explanation.text = when (index) {
                1 -> if (activity.video) "Choose when text appears and disappears. The video stays full length."
                else "Choose when text appears and disappears in the saved video."
                2 -> "Choose the color and size for this text section."
                else -> "Add text, then drag it to position or resize it."
            }
            // A ScrollView takes one child, so the old page is removed before the new one is
            // added.
            scroll.removeAllViews()
            scroll.addView(pages[index])
            tabButtons.forEachIndexed { i, button ->
                button.setTextColor(if (i == index) surface else foreground)
                button.background = activity.rounded(if (i == index) primary else panel)
                button.isSelected = i == index
            }
        }

        private fun showContentTab(
            activity: TextCompositionActivity,
            scroll: ScrollView,
            heading: TextView,
            explanation: TextView,
            tabs: LinearLayout,
            pages: List<LinearLayout>,
            tabButtons: List<Button>,
            surface: Int,
            foreground: Int,
            primary: Int,
            panel: Int,
        ) {
            // Pauses before switching, so the text tab opens on a still frame.
            activity.pause()
            selectTab(activity, scroll, heading, explanation, tabs, pages, tabButtons, surface, foreground, primary, panel, 0)
        }

        private fun showTimingTab(
            activity: TextCompositionActivity,
            scroll: ScrollView,
            heading: TextView,
            explanation: TextView,
            tabs: LinearLayout,
            pages: List<LinearLayout>,
            tabButtons: List<Button>,
            surface: Int,
            foreground: Int,
            primary: Int,
            panel: Int,
        ) {
            activity.pause()
            // Also dismisses the keyboard, which the script field may have raised on the text tab.
            activity.hideScriptKeyboard()
            selectTab(activity, scroll, heading, explanation, tabs, pages, tabButtons, surface, foreground, primary, panel, 1)
        }

        @Composable
        private fun scriptInputContent(activity: TextCompositionActivity, previewStyle: TextStyle, surface: Int, primary: Int) {
            val value = activity.scriptValue.value
            val timing = activity.timingEnabled.value
            val focusRequested = activity.scriptFocusRequested.value
            val surfaceColor = Color(surface)
            val primaryColor = Color(primary)
            // Routes every keystroke to editScript, which rebuilds only when the text itself
            // changed.
            val change = remember(activity) { activity::editScript }
            val consumeFocus = remember(activity) { { activity.scriptFocusRequested.value = false } }
            TextScriptInput(
                value = value,
                enabled = timing,
                focusRequested = focusRequested,
                style = previewStyle,
                surface = surfaceColor,
                accent = primaryColor,
                onValueChange = change,
                onFocusHandled = consumeFocus,
            )
        }

        @Composable
        private fun speedControlsContent(activity: TextCompositionActivity, previewStyle: TextStyle, panel: Int) {
            val rate = activity.previewRate.floatValue
            val scrubbing = activity.timingEnabled.value
            val panelColor = Color(panel)
            // Writes through the previewSpeed setter, which clamps and forwards to the player.
            val onRate = remember(activity) { { speed: Float -> activity.previewSpeed = speed } }
            TextPreviewSpeed(rate, scrubbing, previewStyle, panelColor, onRate)
        }

        private fun styleSheetWithoutMotion(activity: TextCompositionActivity) {
            activity.styleSheet(editMotion = false)
        }

        private fun styleSheetWithMotion(activity: TextCompositionActivity) {
            activity.styleSheet(editMotion = true)
        }

    }

    /**
     * Refuses while a sheet is open. For motion it seeks to the section start. For looks it seeks
     * to start plus motion.window(first, motionSpeed), capped 1 ms before the first cue ends: with
     * a first cue ending at 1200 and start 0, a window of 300 seeks to 300 and a window of 2000 to
     * 1199.
     */
    private fun styleSheet(editMotion: Boolean) {
        if (!ready || processing || closeEffects != null) return
        hideScriptKeyboard()
        pause()
        val start = clipStart ?: 0L
        val first = activeCues.firstOrNull()
        seekPreview(
            if (editMotion || first == null) start
            else minOf(first.endMs - 1L, motion.window(first, motionSpeed) + start),
        )

        val surface = MaterialColors.getColor(this, R.attr.colorSurface, -16777216)
        val panel = MaterialColors.getColor(this, R.attr.colorSurfaceContainer, surface)
        val body = MaterialColors.getColor(this, R.attr.colorOnSurface, -1)
        val accent = MaterialColors.getColor(this, R.attr.colorPrimary, -3355444)
        val options = if (editMotion) TextMotion.entries.map {
            TextEffectOption(
                it.label,
                symbol = when (it) {
                    TextMotion.POP -> "› Aa ‹"
                    TextMotion.BOUNCE -> "⌁ Aa ⌁"
                    TextMotion.SLIDE -> "→ Aa"
                    TextMotion.TYPEWRITER -> "Aa│"
                    else -> "Aa"
                },
                symbolAlpha = if (it == TextMotion.FADE) .5f else 1f,
            )
        } else TextLook.entries.map {
            // Each look option carries its own rendered Aa sample as an image.
            val sample = TextArtwork(listOf("Aa"), dp(96), dp(30).toFloat(), body, it).bitmap("Aa")
            TextEffectOption(it.label, artwork = sample.asImageBitmap())
        }
        val textStyle = TextStyle(
            color = Color(body),
            fontFamily = FontFamily(android.widget.TextView(this).typeface),
        )
        val selected = mutableIntStateOf(if (editMotion) motion.ordinal else look.ordinal)
        // Maps font to a 0..385 slider: (font / height - 0.015) * 1000. With height 1000 and font
        // 100 the value is 85. onSize inverts it, so 385 gives 400, the same 40% ceiling as the
        // handle.
        val text = mutableFloatStateOf(((font / height - 0.015f) * 1000).coerceIn(0f, 385f))
        val content = ComposeView(this).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                SharedAndroidTheme(this@apply) {
                    styleSheetEffectsContent(
                        editMotion,
                        options,
                        selected,
                        textStyle,
                        surface,
                        panel,
                        accent,
                        text,
                        this@TextCompositionActivity,
                        this@apply,
                    )
                }
            }
        }
        // The page and scroll offset are captured before replacement; closeEffects puts them back.
        val previousView = settingsScroll.getChildAt(0)
        val previousY = settingsScroll.scrollY
        // Restores the settings page that the sheet replaced
        closeEffects = {
            closeEffects = null
            settingsScroll.removeAllViews()
            previousView?.let { settingsScroll.addView(it) }
            settingsScroll.post { settingsScroll.scrollTo(0, previousY) }
        }
        settingsScroll.removeAllViews()
        settingsScroll.addView(content, FrameLayout.LayoutParams(-1, -2))
        settingsScroll.scrollTo(0, 0)
    }

    /**
     * Does nothing for a blank script; otherwise restarts playback from the section start so the
     * chosen motion plays from its beginning.
     */
    private fun styleSheetPreviewMotion(activity: TextCompositionActivity) {
        if (activity.script.isBlank()) {
            return
        }
        activity.pause()
        activity.seekPreview(activity.clipStart ?: 0L)
        activity.playPreview()
    }

    /**
     * Ends a size drag started by onSize. The rebuild runs with dragging false, so it records one
     * history entry for the whole drag.
     */
    internal fun styleSheetFinishSizeAdjustment(activity: TextCompositionActivity) {
        if (activity.dragging) {
            activity.dragging = false
            activity.rebuild()
        }
    }

    @Composable
    private fun styleSheetEffectsContent(showMotion: Boolean, options: List<TextEffectOption>, selection: MutableIntState, style: TextStyle, surface: Int, panel: Int, primary: Int, size: MutableFloatState, activity: TextCompositionActivity, view: ComposeView) {
        TextEffectsContent(
            motion = showMotion,
            options = options,
            selection = selection.intValue,
            textStyle = style,
            surface = Color(surface),
            panel = Color(panel),
            accent = Color(primary),
            size = size.floatValue,
            section = activity.selectedSection + 1,
            onSelect = remember(activity, selection, showMotion) {
                { index: Int ->
                    styleSheetFinishSizeAdjustment(activity)
                    selection.intValue = index
                    // options were built from these same entries lists in styleSheet, so the index
                    // maps to the matching enum constant.
                    if (showMotion) activity.motion = TextMotion.entries[index] else activity.look = TextLook.entries[index]
                    activity.rebuild()
                    if (showMotion) styleSheetPreviewMotion(activity)
                }
            },
            onSize = remember(activity, size, view) {
                { value: Float ->
                    activity.dragging = true
                    size.floatValue = value
                    // Font size scales with the media height.
                    activity.font = activity.height * (value / 1000 + 0.015f)
                    activity.rebuild()
                }
            },
            onSizeFinished = remember(activity) { { styleSheetFinishSizeAdjustment(activity) } },
            onClose = remember(activity) { { activity.closeEffects?.invoke() } },
            captionControls = {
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
     * Does what closeEffects does, and also ends a size drag and clears the motion preview cue
     * before redrawing the text.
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
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this) {
                    CaptionControls(placement, style, surface, controlBackground)
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Toggles are ignored until ready and outside restores. Each step moves speed by 0.25 within
     * 0.25..8, so 2.0 plus one step gives 2.25, and then rebuilds.
     */
    @Composable
    private fun CaptionControls(placement: CaptionControlsPlacement, style: TextStyle, surface: Int, controlBackground: Int) {
        TextCaptionControls(
            placement = placement,
            wordCaptions = wordCaptions,
            rate = captionRate.doubleValue,
            enabled = timingEnabled.value,
            textStyle = style,
            surface = Color(surface),
            controlBackground = Color(controlBackground),
            onToggle = remember(this) {
                { checked: Boolean -> if (ready && !restoring) wordCaptions = checked }
            },
            onStep = remember(this) {
                { delta: Int -> speed = (speed + delta * 0.25).coerceIn(0.25, 8.0); rebuild() }
            },
        )
    }
    /**
     * Drops milliseconds and adds an hours field only from one hour up: 65_000 gives 01:05, and
     * 3_723_000 gives 1:02:03.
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
     * Rounds to the nearest pixel for the screen density.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    private fun hideScriptKeyboard() {
        scriptFocusRequested.value = false
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /**
     * Selection-only changes update the state without a rebuild; text changes rebuild only when
     * ready and not restoring.
     */
    internal fun editScript(value: TextFieldValue) {
        val scriptChanged = value.text != script
        scriptValue.value = value
        if (scriptChanged && ready && !restoring) {
            rebuild()
        }
    }

    /**
     * Replaces the whole script with the caret at its end, passing through limitTextScriptEdit as
     * keyboard input does.
     */
    private fun replaceScript(value: String) {
        editScript(
            limitTextScriptEdit(
                previous = TextFieldValue(),
                next = TextFieldValue(value, TextRange(value.length)),
            ),
        )
    }

    /**
     * Null clip bounds become 0 and duration.
     */
    private fun timeline() = TextTimeline(script, clipStart ?: 0L, clipEnd ?: duration, speed, wordCaptions)

    /**
     * Resetting lastTick keeps the photo clock from jumping by the time spent paused.
     */
    private fun playPreview() {
        if (!ready || processing) {
            return
        }
        motionPreviewCue = null
        playing = true
        lastTick = SystemClock.uptimeMillis()
        player?.play()
    }

    private fun pause() {
        motionPreviewCue = null
        playing = false
        player?.pause()
    }

    /**
     * Clamps into 0..duration and redraws at once, without waiting for the next tick.
     */
    private fun seekPreview(milliseconds: Long) {
        position = milliseconds.coerceIn(0L, duration)
        player?.seekTo(position)
        refreshText()
    }

    /**
     * Sets a bound from the playhead and shows a toast instead when the result would be empty or
     * reversed: with clipEnd 3000, a start captured at 3000 is rejected.
     */
    private fun capture(start: Boolean) {
        if (!ready) return
        pause()
        val time = position.coerceIn(0L, duration)
        if (start) {
            if (time >= (clipEnd ?: duration)) {
                invalid()
                return
            }
            clipStart = time
        } else {
            if (time <= (clipStart ?: 0L)) {
                invalid()
                return
            }
            clipEnd = time
        }
        if (!video) timedChecked = true
        rebuild()
    }

    /**
     * Start is clamped to end - 1 and end to start + 1, so the range never becomes empty. With no
     * end and duration 10000, a start of 12000 becomes 9999. The playhead follows the moved
     * boundary, and history waits for finishTimingAdjustment.
     */
    internal fun adjustTimingRange(
        boundary: TextTimingBoundary,
        milliseconds: Long,
    ) {
        if (!ready || processing) return
        timingDragging = true
        pause()
        val time =
            when (boundary) {
                TextTimingBoundary.START -> {
                    val value = milliseconds.coerceIn(0L, (clipEnd ?: duration) - 1L)
                    clipStart = value
                    value
                }
                TextTimingBoundary.END -> {
                    val value = milliseconds.coerceIn((clipStart ?: 0L) + 1L, duration)
                    clipEnd = value
                    value
                }
            }
        if (!video) timedChecked = true
        rebuild()
        seekPreview(time)
    }

    /**
     * Only acts after an adjustment; its rebuild runs with timingDragging false, so it records
     * once.
     */
    internal fun finishTimingAdjustment() {
        if (!timingDragging) return
        timingDragging = false
        rebuild()
    }

    private fun invalid() {
        Toast
            .makeText(
                this,
                "Text must disappear after it appears",
                Toast.LENGTH_SHORT,
            ).show()
    }

    private fun timeSheet(start: Boolean) {
        pause()
        val sheet = BottomSheetDialog(this)
        val content =
            ComposeView(this).apply {
                setViewCompositionStrategy(
                    ViewCompositionStrategy
                        .DisposeOnDetachedFromWindowOrReleasedFromPool,
                )
                // Reads timingUi during composition, so the label updates after each rebuild.
                setContent {
                    val milliseconds =
                        if (start) {
                            timingUi.value.startMillis
                        } else {
                            timingUi.value.endMillis
                        }
                    SharedAndroidTheme(this) {
                        PreciseTimeControls(
                            time = TrimTimeStep.label(milliseconds),
                            timeStyle = MaterialTheme.typography.bodyMedium,
                            previousLabel = "Subtract half a second",
                            nextLabel = "Add half a second",
                            canGoBack = true,
                            canGoForward = true,
                            doneLabel = getString(R.string.done),
                            onStep = { increase ->
                                timeSheetChange(start, this@TextCompositionActivity, increase)
                            },
                            onDone = {
                                sheet.dismiss()
                            },
                            onReset = {
                                if (start) clipStart = null else clipEnd = null
                                timeSheetUpdate(this@TextCompositionActivity, start)
                            },
                        )
                    }
                }
            }
        sheet.setContentView(content)
        timeSheetUpdate(this, start)
        sheet.show()
    }

    private fun timeSheetValue(
        start: Boolean,
        activity: TextCompositionActivity,
    ): Long =
        if (start) {
            activity.clipStart ?: 0L
        } else {
            activity.clipEnd ?: activity.duration
        }

    /**
     * Keeps at least 1 ms between bounds: with start 2000 the end may range over 2001..duration.
     */
    private fun timeSheetBounds(
        start: Boolean,
        activity: TextCompositionActivity,
    ): Pair<Long, Long> =
        if (start) {
            0L to ((activity.clipEnd ?: activity.duration) - 1L)
        } else {
            ((activity.clipStart ?: 0L) + 1L) to activity.duration
        }

    private fun timeSheetUpdate(
        activity: TextCompositionActivity,
        start: Boolean,
    ) {
        activity.rebuild()
        activity.seekPreview(timeSheetValue(start, activity))
    }

    /**
     * TrimTimeStep.next moves the value one step within those bounds; the bounds are then written
     * back and the preview seeks there.
     */
    internal fun timeSheetChange(
        start: Boolean,
        activity: TextCompositionActivity,
        increase: Boolean,
    ) {
        val (minimum, maximum) = timeSheetBounds(start, activity)
        val value = TrimTimeStep.next(timeSheetValue(start, activity), increase, minimum, maximum)
        if (start) {
            activity.clipStart = value
        } else {
            activity.clipEnd = value
        }
        if (!activity.video) activity.timedChecked = true
        timeSheetUpdate(activity, start)
    }

    private fun durationDialog() {
        // Seconds as a decimal string, so 5000 ms shows as 5.0.
        val initialSeconds = (duration / 1000.0).toString()
        showSharedDialog(
            this,
            this,
            "text-photo-video-duration",
        ) { close ->
            var errorState by rememberSaveable {
                mutableStateOf<String?>(
                    null,
                )
            }
            TextEntryDialog(
                title = "Photo video duration · seconds",
                initial = initialSeconds,
                onDismiss = { close() },
                onSave = { value ->
                    val seconds = value.toDoubleOrNull()
                    if (seconds == null || seconds !in 0.5..3_600.0) {
                        errorState = "Choose 0.5–3600 seconds"
                    } else if (close()) {
                        duration = (seconds * 1_000.0).roundToLong()
                        otherSignature = null
                        // Shrinking the duration pulls the clip bounds and the playhead inside it;
                        // overlays are redrawn because they depend on duration.
                        clipStart = clipStart?.coerceAtMost(duration - 1)
                        clipEnd = clipEnd?.coerceAtMost(duration)
                        position = position.coerceAtMost(duration)
                        rebuild()
                    }
                },
                label = "Seconds",
                confirmLabel = getString(R.string.done),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                externalError = errorState,
                onEdit = { errorState = null },
                dismissLabel = getString(android.R.string.cancel),
            )
        }
    }

    /**
     * Dropping the bitmap and shown forces a redraw. Order matters: remember records the new
     * state, the other overlays are rebuilt before refreshText so they get bitmaps in the same
     * pass, and place sizes everything last.
     */
    private fun rebuild() {
        if (!ready) return
        val t = timeline()
        activeCues = t.cues()
        // Used only for the word count in the status text.
        val chunks = if (wordCaptions) t.words() else listOf(script)
        art = TextArtwork.forTimeline(t, width, height, font, color, look)
        shown = null
        shownReveal = Int.MAX_VALUE
        image.setImageDrawable(null)
        bitmap?.recycle()
        bitmap = null
        timingUi.value = TextCompositionTiming(clipStart ?: 0L, clipEnd ?: duration, duration)
        contentPreview.text = script.ifBlank { "No text yet" }
        val accent = MaterialColors.getColor(
            this,
            R.attr.colorPrimary,
            android.graphics.Color.LTGRAY
        )
        // Swatches matching the current color get a 3dp accent outline; the others get none.
        colorSwatches.forEach { (view, value) ->
            (view.background as GradientDrawable).setStroke(dp(if (value == color) 3 else 0), accent)
            view.isSelected = value == color
        }
        status.text = if (wordCaptions) {
            "${chunks.count { it.isNotBlank() }} words · ${t.cues().size} fit the selected time · drag ↘ to resize"
        } else "Drag to move · corner handle to resize"
        remember()
        updateSections()
        rebuildOtherPreviews()
        refreshText()
        place()
    }

    /**
     * For each overlay it finds the cue covering position and redraws only when text, reveal or
     * the bitmap changed, recycling the old bitmap after swapping it. A photo that is untimed,
     * without word captions and still shows the full script at any position. box turns half
     * transparent when no text is shown.
     */
    private fun refreshText() {
        val drawing = art ?: return
        previewPosition.value = TextPreviewPosition(position, duration)
        otherPreviews.forEach { item ->
            val cue = item.cues.firstOrNull { position >= it.startMs && position < it.endMs }
            val text = cue?.text
            val pose = cue?.let { item.state.motion.pose(it, position, item.state.motionSpeed) } ?: TextPose()
            if (text == null) {
                if (item.bitmap != null) {
                    item.image.setImageDrawable(null)
                    item.bitmap?.recycle()
                    item.bitmap = null
                }
                item.shown = null
            } else if (text != item.shown || item.bitmap == null || pose.reveal != item.reveal) {
                val bmp = item.artwork.bitmap(text, pose.reveal)
                item.image.setImageBitmap(bmp)
                item.bitmap?.recycle()
                item.bitmap = bmp
                item.shown = text
                item.reveal = pose.reveal
            }
            applyPose(item.image, pose)
        }
        val preview = motionPreviewCue
        val cue = preview ?: activeCues.firstOrNull { position >= it.startMs && position < it.endMs }
        val textTime = preview?.let {
            // With a motion preview cue spanning 1000..3000 started 500 ms ago, the text time is
            // 1500; after 2500 ms it stops at 2999.
            minOf(it.startMs + SystemClock.uptimeMillis() - motionPreviewStarted, it.endMs - 1)
        } ?: position
        val text = if (!video && !timedChecked && !wordCaptions && motion == TextMotion.STILL) script else cue?.text
        val pose = cue?.let { motion.pose(it, textTime, motionSpeed) } ?: TextPose()
        if (bitmap == null || text != shown || pose.reveal != shownReveal) {
            val next = drawing.bitmap(text, pose.reveal)
            image.setImageBitmap(next)
            bitmap?.recycle()
            bitmap = next
            shown = text
            shownReveal = pose.reveal
        }
        applyPose(image, pose)
        box.alpha = if (text == null) .5f else 1f
    }

    /**
     * Pose offsets are fractions of the view's own size, so x = 0.5 shifts it by half its width.
     */
    private fun applyPose(view: ImageView, pose: TextPose) {
        view.alpha = pose.alpha
        view.scaleX = pose.scale
        view.scaleY = pose.scale
        view.translationX = view.width * pose.x
        view.translationY = view.height * pose.y
    }

    /**
     * Fits the source inside the stage minus 24dp: a 1056×776 usable area with a 1920×1080 source
     * gives scale min(0.55, 0.72) = 0.55, so media is 1056×594. Text sits at textX of the free
     * width, so with image 200 wide and textX 0.5 it starts at 428. box is at least 144×64dp and
     * centered on the image, whose margins are relative to box.
     */
    private fun place() {
        if (!ready) return
        if (stage.width == 0) return
        val scale = minOf(
            (stage.width - dp(24)).coerceAtLeast(1).toFloat() / width,
            (stage.height - dp(24)).coerceAtLeast(1).toFloat() / height
        )
        val mw = (width * scale).roundToInt()
        val mh = (height * scale).roundToInt()
        media.layoutParams = FrameLayout.LayoutParams(mw, mh, Gravity.CENTER)
        otherPreviews.forEach { item ->
            val w = (item.artwork.width * scale).roundToInt().coerceAtLeast(1)
            val h = (item.artwork.height * scale).roundToInt().coerceAtLeast(1)
            item.image.layoutParams = FrameLayout.LayoutParams(w, h).apply {
                leftMargin = ((mw - w) * item.state.x).roundToInt()
                topMargin = ((mh - h) * item.state.y).roundToInt()
            }
        }
        val drawing = art ?: return
        val iw = (drawing.width * scale).roundToInt().coerceAtLeast(1)
        val ih = (drawing.height * scale).roundToInt().coerceAtLeast(1)
        val bw = maxOf(iw + dp(24), dp(144))
        val bh = maxOf(ih + dp(24), dp(64))
        val ix = ((mw - iw) * textX).roundToInt()
        val iy = ((mh - ih) * textY).roundToInt()
        val x = ix - (bw - iw) / 2
        val y = iy - (bh - ih) / 2
        box.layoutParams = FrameLayout.LayoutParams(bw, bh).apply {
            leftMargin = x
            topMargin = y
        }
        image.layoutParams = FrameLayout.LayoutParams(iw, ih).apply {
            leftMargin = ix - x
            topMargin = iy - y
        }
    }

    /**
     * Syncs first so live edits are included, and does nothing when every section is blank.
     * exportVideo is false only for a photo with one untimed section, no word captions and every
     * section still.
     */
    private fun export() {
        if (!ready) return
        syncSection()
        if (sections.all { it.text.isBlank() }) return
        pause()
        processing = true
        progress.visibility = View.VISIBLE
        status.text = "Applying text…"
        val exportVideo = video || sections.size > 1 || timedChecked || wordCaptions ||
            sections.any { it.motion != TextMotion.STILL }
        val exportTimeline = timeline()
        val exportArtwork = checkNotNull(art)
        val exportX = textX
        val exportY = textY
        // Blank sections are dropped, and bounds are clamped as in rebuildOtherPreviews so every
        // exported timeline lasts at least 1 ms.
        val exportSections = sections
            .filter { it.text.isNotBlank() }
            .map { section ->
                val start = (section.start ?: 0L).coerceAtMost(duration - 1)
                val end = (section.end ?: duration).coerceIn(start + 1, duration)
                val timeline = TextTimeline(
                    section.text,
                    start,
                    end,
                    section.speed,
                    section.words
                )
                TextCompositionExport.Section(
                    timeline,
                    TextArtwork.forTimeline(
                        timeline,
                        width,
                        height,
                        section.size,
                        section.color,
                        section.look
                    ),
                    section.x,
                    section.y,
                    section.motion,
                    section.motionSpeed
                )
            }
        job = lifecycleScope.launch {
            exportText(exportVideo, exportSections, exportArtwork, exportTimeline, exportX, exportY)
            job = null
        }
    }

    /**
     * Index 0 opens the picker seeded with the current color; the other entries apply their color
     * directly.
     */
    override fun onColorClicked(color: Int, positionSelected: Int) {
        if (positionSelected == 0) showColorPickerDialog(this.color, this@TextCompositionActivity) { picked ->
            this@TextCompositionActivity.color = picked
            rebuild()
        }
        else {
            this@TextCompositionActivity.color = color
            rebuild()
        }
    }

    /**
     * The single-section keys are always written and read first in onCreate. The sections list
     * exists only once ready and then overrides them.
     */
    override fun onSaveInstanceState(s: Bundle) {
        super.onSaveInstanceState(s)
        s.putInt("tab", activeTab)
        s.putFloat("previewSpeed", previewSpeed)
        if (ready) {
            syncSection()
            s.putParcelableArrayList(
                "sections",
                ArrayList(sections.map { sectionBundle(it) })
            )
            s.putInt("selectedSection", selectedSection)
        }
        s.putString("script", script)
        s.putFloat("px", textX)
        s.putFloat("py", textY)
        s.putFloat("font", font)
        s.putDouble("speed", speed)
        s.putInt("color", color)
        s.putLong("duration", duration)
        s.putLong("a", clipStart ?: -1L)
        s.putLong("b", clipEnd ?: -1L)
        s.putBoolean("words", wordCaptions)
        s.putBoolean("timed", timedChecked)
        s.putLong("position", position)
    }

    override fun onResume() {
        super.onResume()
        handler.post(tick)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(tick)
        // Ending a timing drag before pausing lets an interrupted drag still record its history
        // entry.
        finishTimingAdjustment()
        pause()
    }

    /**
     * closeEffects runs first to restore the settings page. The isInitialized checks cover an
     * onCreate that finished before building views.
     */
    override fun onDestroy() {
        closeEffects?.invoke()
        handler.removeCallbacks(tick)
        if (::others.isInitialized) clearOtherPreviews()
        job?.cancel()
        player?.release()
        if (::image.isInitialized) image.setImageDrawable(null)
        bitmap?.recycle()
        super.onDestroy()
    }

    /**
     * Data-class equality drives the signature comparison in rebuildOtherPreviews, so any field
     * change redraws the overlays.
     */
    private data class EditState(
        val text: String,
        val x: Float,
        val y: Float,
        val size: Float,
        val color: Int,
        val start: Long?,
        val end: Long?,
        val speed: Double,
        val words: Boolean,
        val timed: Boolean,
        val duration: Long,
        val look: TextLook = TextLook.CLASSIC,
        val motion: TextMotion = TextMotion.STILL,
        val motionSpeed: Float = 1f
    )

    private data class HistoryState(
        val sections: List<EditState>,
        val selected: Int
    )

    /**
     * state and cues are fixed when the overlay is built; shown, bitmap and reveal are a cache
     * that refreshText updates.
     */
    private data class OtherPreview(
        val state: EditState,
        val artwork: TextArtwork,
        val image: ImageView,
        val cues: List<TextCue>,
        var shown: String? = null,
        var bitmap: Bitmap? = null,
        var reveal: Int = Int.MAX_VALUE
    )

    /**
     * Read lazily from the "ar" float extra, defaulting to 1.
     */
    private val ar by lazy { intent.getFloatExtra("ar", 1f) }
    private val previewResolution = 1920

    /** The three callbacks EditorBackgroundWork polls: whether an export runs, its stage and percent. */
    private fun startBackgroundExport() = processing
    /**
     * Reports the status text as the current stage label.
     */
    private fun cancelBackgroundExport() = status.text.toString()
    /**
     * Reports the percent only while the progress bar is visible, otherwise null.
     */
    private fun onBackgroundExportDone(): Int? = progress.progress.takeIf { progress.visibility == View.VISIBLE }
}

/**
 * Bounds applied by the previewSpeed setter.
 */
private const val MIN_PREVIEW_SPEED = 0.25f
private const val MAX_PREVIEW_SPEED = 2f

/** A round pill on the preview that shows a symbol and runs onClick. */
@Composable
private fun SharedPreviewAffordancePill(symbol: String, contentDescription: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The circle is clickable with Role.Button and carries contentDescription through semantics,
    // so accessibility services announce it as a labelled button.
    Box(
        modifier.background(Color.Black.copy(alpha = 0.45f), CircleShape).clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) { BasicText(symbol, style = TextStyle(color = Color.White, fontSize = 18.sp)) }
}
