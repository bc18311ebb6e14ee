package app.iso.gk.ui.edit

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import androidx.media3.exoplayer.ExoPlayer
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.ColorListener
import app.iso.gk.utils.EditorBackgroundWork
import app.obvoto.shared.editor.EditorHistory
import app.obvoto.shared.screens.TextCompositionTiming
import app.obvoto.shared.screens.TextPreviewPosition
import app.obvoto.shared.screens.TextSectionSelection
import kotlinx.coroutines.Job

class TextCompositionActivity : ThemedActivity(), ColorListener {
    private val scriptValue = mutableStateOf(TextFieldValue())
    private val scriptFocusRequested = mutableStateOf(false)
    private val timedState = mutableStateOf(false)
    private var source = ""
    private var video = false
    private var ready = false
        set(value) {
            field = value
            timingEnabled.value = value && !processing
        }
    private var processing = false
        set(value) {
            field = value
            timingEnabled.value = ready && !value
            headerEnabled.value = !value
        }
    private var restoring = false
    private var width = 1
    private var height = 1
    private var duration = 5_000L
    private val previewPlaying = mutableStateOf(false)
    private val previewPosition = mutableStateOf(TextPreviewPosition(0L, 5_000L))
    private val timingEnabled = mutableStateOf(false)
    private val timingUi = mutableStateOf(TextCompositionTiming(0L, 5_000L, 5_000L))
    private var activeTab = 0

    private var position = 0L
    private var playing = false
        set(value) {
            field = value
            previewPlaying.value = value
        }
    private var lastTick = 0L
    private var dragging = false
    private var timingDragging = false

    private var font = 48f
    private var color = Color.WHITE
    private var textX = 0.5f
    private var textY = 0.95f
    private var shown: String? = null
    private var clipStart: Long? = null
    private var clipEnd: Long? = null
    private var look = TextLook.CLASSIC
    private var motion = TextMotion.STILL
    private var motionSpeed = 1f
    private var shownReveal = Int.MAX_VALUE
    private val previewRate = mutableFloatStateOf(1f)
    private var previewSpeed = 1f
        set(value) {
            // The stored and player speeds are clamped to 0.25–2. For example, 3 becomes 2.
            field = value.coerceIn(MIN_PREVIEW_SPEED, MAX_PREVIEW_SPEED)
            previewRate.floatValue = field
            player?.setPlaybackSpeed(field)
        }
    private val colorSwatches = mutableListOf<Pair<TextView, Int>>()
    private val headerEntry = mutableStateOf(true)
    private val headerEnabled = mutableStateOf(true)
    private val previewMuted = mutableStateOf(false)
    private val sections = mutableListOf<EditState>()
    private var selectedSection = 0
    private val sectionUi = mutableStateOf(TextSectionSelection(0, 0))
    private var activeCues: List<TextCue> = emptyList()
    private var art: TextArtwork? = null
    private val otherPreviews = mutableListOf<OtherPreview>()
    private var otherSignature: List<EditState>? = null
    private val history = EditorHistory<HistoryState>(limit = 60)
    private var applyingHistory = false
    private var speed = 2.0
        private set(value) {
            field = value
            captionRate.doubleValue = value
        }
    private val captionRate = mutableDoubleStateOf(2.0)
    private var job: Job? = null
    private var player: ExoPlayer? = null
    private var bitmap: Bitmap? = null
    private var durationButton: Button? = null
    private var fullscreen = false
    private var toggleFullscreen: (() -> Unit)? = null
    private var closeEffects: (() -> Unit)? = null
    private lateinit var backgroundWork: EditorBackgroundWork
    private lateinit var box: FrameLayout
    private lateinit var others: FrameLayout
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var stage: FrameLayout
    private var media: FrameLayout? = null
    private lateinit var image: ImageView
    private var settingsScroll: ScrollView? = null
    private var contentPreview: TextView? = null
    private var motionPreviewStarted = 0L
    private var motionPreviewCue: TextCue? = null

    // 1 while captions are shown word by word, 0 otherwise
    private val wordModeVersion = mutableIntStateOf(0)

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            if (ready && !processing) {
                // Video follows the player's clock; without a player the last position is kept.
                if (video && playing) position = player?.currentPosition ?: position
                else if (!video && playing) {
                    val now = SystemClock.uptimeMillis()
                    // Still images have no player clock, so the position advances by elapsed
                    // uptime scaled by previewSpeed and wraps at duration. With speed 2, 33 ms
                    // elapsed and position 4980 of 5000, it becomes 5046 % 5000 = 46.
                    position = (position + ((now - lastTick) * previewSpeed).toLong()) % duration
                    lastTick = now
                }
                refreshText()
            }
            // Reposted on every run, even while not ready or processing, so the loop keeps going
            // at about 30 ticks per second until the handler's callbacks are removed.
            handler.postDelayed(this, 33L)
        }
    }

    private val script: String
        get() = scriptValue.value.text

    private var timedChecked: Boolean
        get() = timedState.value
        set(value) {
            // Setting the same value does nothing. Rebuilds only happen when ready and not
            // restoring, so a batch of loads rebuilds once.
            if (timedState.value == value) return
            timedState.value = value
            if (ready && !restoring) rebuild()
        }

    private var wordCaptions: Boolean
        get() = wordModeVersion.intValue == 1
        set(checked) {
            if (wordCaptions == checked) return
            wordModeVersion.intValue = if (checked) 1 else 0
            // Word captions on a still image need timed mode, so it is turned on with them.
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

    private fun syncSection() {
        // After this call sections is never empty and the selected entry matches the on-screen
        // fields.
        if (sections.isEmpty()) sections.add(snapshot()) else sections[selectedSection] = snapshot()
    }

    private fun remember() {
        if (!ready || restoring) return
        syncSection()
        // syncSection still runs during drags and history restores, but only settled states are
        // recorded, so a drag adds one history entry rather than one per step.
        if (applyingHistory || dragging || timingDragging) return
        // toList() records a separate list, so later writes into sections do not change entries
        // already in history.
        history.record(HistoryState(sections.toList(), selectedSection))
    }

    internal fun resetTextEdits() {
        if (processing || history.current == null) return
        // Both flags stay set until every field is reset, so the timedChecked and wordCaptions
        // setters do not rebuild and remember does not record partial states. One rebuild follows
        // at the end.
        applyingHistory = true
        restoring = true
        look = TextLook.CLASSIC
        motion = TextMotion.STILL
        motionSpeed = 1f
        replaceScript("")
        textX = 0.5f
        textY = 0.95f
        // The font scales with the media height, for example 1080 px gives 108.
        font = height * 0.1f
        color = Color.WHITE
        clipStart = null
        clipEnd = null
        speed = 2.0
        wordCaptions = false
        timedChecked = false
        restoring = false
        applyingHistory = false
        rebuild()
    }

    private fun loadSection(value: EditState) {
        // restoring stops the caption setters from rebuilding mid-load. The caller rebuilds once
        // all fields are set.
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

    private fun restoreEdit(state: HistoryState?) {
        if (state == null) return
        pause()
        applyingHistory = true
        // finally clears applyingHistory even if a recorded selected index is out of range and
        // throws.
        try {
            sections.clear()
            sections.addAll(state.sections)
            selectedSection = state.selected
            // The duration comes from the restored section before the position is clamped to it.
            duration = sections[selectedSection].duration
            loadSection(sections[selectedSection])
            position = position.coerceAtMost(duration)
            player?.seekTo(position)
            rebuild()
        } finally {
            applyingHistory = false
        }
    }

    internal fun selectSection(index: Int) {
        if (!ready || processing || index == selectedSection || index !in sections.indices) return
        pause()
        // The current edits are saved into the old index before selectedSection moves.
        syncSection()
        selectedSection = index
        loadSection(sections[index])
        position = (clipStart ?: 0L).coerceAtMost(duration)
        player?.seekTo(position)
        rebuild()
    }

    internal fun addSection() {
        if (!ready || processing) return
        pause()
        syncSection()
        // A new section starts where the current one ends, or at the playhead if that end is unset
        // or at the clip end. It is clamped so at least 1 ms remains: with duration 5000 and
        // playhead 5000, it starts at 4999.
        val start = (clipEnd?.takeIf { it < duration } ?: position).coerceIn(0L, duration - 1L)
        sections += EditState(
            text = "",
            x = 0.5f,
            y = 0.95f,
            size = height * 0.1f,
            color = Color.WHITE,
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

    internal fun removeSection() {
        // At least one section always remains.
        if (!ready || processing || sections.size <= 1) return
        sections.removeAt(selectedSection)
        // Removing the last section selects the one before it.
        selectedSection = selectedSection.coerceAtMost(sections.lastIndex)
        loadSection(sections[selectedSection])
        rebuild()
    }

    private fun updateSections() {
        val next = TextSectionSelection(sections.size, selectedSection)
        if (sectionUi.value == next) return
        sectionUi.value = next
        // Clearing the signature forces the next rebuildOtherPreviews to redraw, even if the other
        // sections compare equal.
        otherSignature = null
    }

    private fun clearOtherPreviews() {
        otherPreviews.forEach {
            // The drawable is detached before its bitmap is recycled, so the view never draws a
            // recycled bitmap.
            it.image.setImageDrawable(null)
            it.bitmap?.recycle()
        }
        otherPreviews.clear()
        others.removeAllViews()
    }

    private fun rebuildOtherPreviews() {
        val signature = sections.filterIndexed { index, _ -> index != selectedSection }
        // The signature leaves out the selected section, so editing it does not redraw the other
        // previews. Only changes to the others do.
        if (signature == otherSignature) return
        otherSignature = signature
        clearOtherPreviews()
        sections.forEachIndexed { index, section ->
            if (index == selectedSection) others.addView(box)
            else if (section.text.isNotBlank()) {
                // Start is capped at duration - 1 and end kept in [start + 1, duration], so every
                // timeline spans at least 1 ms. Unset bounds cover the whole clip, for example 0
                // to 5000.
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

    private fun sectionBundle(section: EditState) = Bundle().apply {
        putString("text", section.text)
        putFloat("x", section.x)
        putFloat("y", section.y)
        putFloat("size", section.size)
        putInt("color", section.color)
        // -1 marks an unset start or end, and sectionFrom turns any negative value back into null.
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
     * Missing keys fall back to the current font size and duration.
     */
    private fun sectionFrom(bundle: Bundle) = EditState(
        text = bundle.getString("text", ""), x = bundle.getFloat("x", .5f),
        y = bundle.getFloat("y", .95f), size = bundle.getFloat("size", font),
        color = bundle.getInt("color", Color.WHITE),
        start = bundle.getLong("start", -1L).takeIf { it >= 0 },
        end = bundle.getLong("end", -1L).takeIf { it >= 0 },
        speed = bundle.getDouble("speed", 2.0),
        words = bundle.getBoolean("words"), timed = bundle.getBoolean("timed"),
        duration = bundle.getLong("duration", duration),
        look = TextLook.stored(bundle.getString("look")),
        motion = TextMotion.stored(bundle.getString("motion")),
        motionSpeed = bundle.getFloat("motionSpeed", 1f)
    )

    private fun rounded(color: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(16).toFloat(); stroke?.let { setStroke(dp(1), it) }
    }

}

private const val MIN_PREVIEW_SPEED = 0.25f
private const val MAX_PREVIEW_SPEED = 2f
