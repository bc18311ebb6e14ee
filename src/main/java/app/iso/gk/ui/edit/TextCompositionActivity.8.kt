package app.iso.gk.ui.edit

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import app.iso.gk.R
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.ColorListener
import app.iso.gk.utils.showColorPickerDialog
import app.obvoto.shared.screens.TextCompositionTiming
import app.obvoto.shared.screens.TextPreviewPosition
import com.google.android.material.color.MaterialColors
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Screen for editing timed text over media: rebuilding and refreshing the text previews, placing the
// preview layers, exporting the edited sections, saving state and the activity lifecycle.
// Members used here but declared elsewhere in the class:
//   private val script: String
//   private val timedChecked: Boolean
//   fun setProcessing(value: Boolean)
//   private val wordCaptions: Boolean
//   private fun syncSection()
//   private fun remember()
//   private fun updateSections()
//   private fun clearOtherPreviews()
//   private fun rebuildOtherPreviews()
//   private fun sectionBundle(v: EditState): Bundle
//   private fun dp(n: Int): Int
//   private fun timeline(): TextTimeline
//   private fun pause()
//   fun finishTimingAdjustment()
//   private class EditState
//   private class OtherPreview
class TextCompositionActivity : ThemedActivity(), ColorListener {

    private val handler = Handler(Looper.getMainLooper())

    private val sections = mutableListOf<EditState>()
    private val otherPreviews = mutableListOf<OtherPreview>()
    private val colorSwatches = mutableListOf<Pair<TextView, Int>>()
    private var selectedSection = 0
    private var activeTab = 0

    private var ready = false

    private var width = 0
    private var height = 0
    private var video = false
    private var duration = 0L
    private var speed = 1.0

    private var position = 0L
    private var activeCues = emptyList<TextCue>()
    private var motionPreviewCue: TextCue? = null
    private var motionPreviewStarted = 0L
    private var a: Long? = null
    private var b: Long? = null
    private var font = 0f
    private var color = 0
    private var px = .5f
    private var py = .5f
    private var previewSpeed = 1f
    private var motion = TextMotion.STILL
    private var look = TextLook.CLEAR
    private var motionSpeed = 1f

    private val previewPosition: MutableState<TextPreviewPosition> =
        mutableStateOf(TextPreviewPosition(0L, 0L))
    private val timingUi: MutableState<TextCompositionTiming> =
        mutableStateOf(TextCompositionTiming(0L, 0L, 0L))

    private var art: TextArtwork? = null
    private var shown: String? = null
    private var shownReveal = Int.MAX_VALUE

    private lateinit var stage: FrameLayout
    private lateinit var media: FrameLayout
    private lateinit var box: FrameLayout
    private lateinit var others: FrameLayout
    private lateinit var image: ImageView
    private lateinit var contentPreview: TextView
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    private var bitmap: Bitmap? = null

    private var closeEffects: (() -> Unit)? = null
    private var job: Job? = null

    private var player: ExoPlayer? = null
    private val tick = object : Runnable {
        override fun run() {
            // The position only moves while playback runs; paused seeks update it elsewhere.
            player?.let { if (it.isPlaying) refresh(it.currentPosition, animate = true) }
            if (!video) {
                refreshText()
                // The motion preview ends once the wall-clock time since it started reaches the
                // cue's length.
                if (motionPreviewCue?.let { SystemClock.uptimeMillis() - motionPreviewStarted >= it.endMs - it.startMs } == true) {
                    motionPreviewCue = null
                }
            }
            // Reposts itself about every 33 ms, roughly 30 refreshes a second, until onPause or
            // onDestroy removes it.
            handler.postDelayed(this, 33)
        }
    }

    private fun rebuild() {
        if (!ready) return
        val t = timeline()
        activeCues = t.cues()
        val chunks = if (wordCaptions) t.words() else listOf(script)
        art = TextArtwork.forTimeline(t, width, height, font, color, look)
        shown = null
        shownReveal = Int.MAX_VALUE
        // Detach the drawable before recycling, so the view never draws a recycled bitmap.
        image.setImageDrawable(null)
        bitmap?.recycle()
        bitmap = null
        // An unset start or end stands for the full range 0..duration.
        timingUi.value = TextCompositionTiming(a ?: 0L, b ?: duration, duration)
        contentPreview.text = script.ifBlank { "No text yet" }
        val accent = MaterialColors.getColor(
            this,
            R.attr.colorPrimary,
            Color.LTGRAY
        )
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
            // Capped at endMs - 1 because cues cover [startMs, endMs), so the preview time stays
            // inside the cue it replays.
            minOf(it.startMs + SystemClock.uptimeMillis() - motionPreviewStarted, it.endMs - 1)
        } ?: position
        // A still, untimed, single-text image shows the whole script at every position, not just
        // the active cue.
        val text = if (!video && !timedChecked && !wordCaptions && motion == TextMotion.STILL) script else cue?.text
        val pose = cue?.let { motion.pose(it, textTime, motionSpeed) } ?: TextPose()
        // Redraw only when the bitmap is missing or the text or reveal changed; this runs about 30
        // times a second from tick.
        if (bitmap == null || text != shown || pose.reveal != shownReveal) {
            val next = drawing.bitmap(text, pose.reveal)
            // The new bitmap goes on the view before the old one is recycled, so the view never
            // holds a recycled bitmap.
            image.setImageBitmap(next)
            bitmap?.recycle()
            bitmap = next
            shown = text
            shownReveal = pose.reveal
        }
        applyPose(image, pose)
        box.alpha = if (text == null) .5f else 1f
    }

    private fun applyPose(view: ImageView, pose: TextPose) {
        view.alpha = pose.alpha
        view.scaleX = pose.scale
        view.scaleY = pose.scale
        view.translationX = view.width * pose.x
        view.translationY = view.height * pose.y
    }

    private fun place() {
        if (!ready) return
        // The stage has not been laid out yet, and a zero width would make the scale zero or
        // negative.
        if (stage.width == 0) return
        // Fit the media inside the stage with 24dp spare, keeping the aspect ratio. With 1920x1080
        // media, a 1080x1920 stage and dp(24) = 72: min(1008/1920, 1848/1080) = 0.525, so the
        // media is 1008x567.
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
                // x and y are fractions of the free space: 0 is the left or top edge, 0.5 is
                // centred and 1 is the right or bottom edge.
                leftMargin = ((mw - w) * item.state.x).roundToInt()
                topMargin = ((mh - h) * item.state.y).roundToInt()
            }
        }
        val drawing = art ?: return
        val iw = (drawing.width * scale).roundToInt().coerceAtLeast(1)
        val ih = (drawing.height * scale).roundToInt().coerceAtLeast(1)
        // The touch box is at least 144x64dp and pads the text by 12dp on each side.
        val bw = maxOf(iw + dp(24), dp(144))
        val bh = maxOf(ih + dp(24), dp(64))
        val ix = ((mw - iw) * px).roundToInt()
        val iy = ((mh - ih) * py).roundToInt()
        // The box is centred on the image, so its margin can go negative near an edge; the image
        // sits (bw - iw) / 2 inside it. With iw = 200 and bw = 432, the image is 116 px in.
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

    private fun export() {
        if (!ready) return
        syncSection()
        if (sections.all { it.text.isBlank() }) return
        pause()
        setProcessing(true)
        progress.visibility = View.VISIBLE
        status.text = "Applying text…"
        // Any timing, motion or extra section needs a video export; only the plain single case
        // goes to image().
        val exportVideo = video || sections.size > 1 || timedChecked || wordCaptions ||
            sections.any { it.motion != TextMotion.STILL }
        val exportTimeline = timeline()
        // Values are captured before launching, so edits made while exporting don't change the
        // result; this throws if rebuild has not produced art yet.
        val exportArtwork = checkNotNull(art)
        val exportX = px
        val exportY = py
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
            runCatching {
                if (exportVideo) {
                    TextCompositionExport.state(
                        context = this@TextCompositionActivity,
                        sections = exportSections,
                        width = width,
                        height = height
                    ) {
                        progress.progress = (it * 1_000).coerceIn(0, 1_000)
                    }
                } else {
                    TextCompositionExport.image(
                        context = this@TextCompositionActivity,
                        script = script,
                        artwork = exportArtwork,
                        timeline = exportTimeline,
                        x = exportX,
                        y = exportY
                    )
                }
            }.onSuccess {
                Toast.makeText(this@TextCompositionActivity, "Text applied to new copy", Toast.LENGTH_SHORT).show()
                finish()
            }.onFailure {
                // Cancellation, such as job.cancel() in onDestroy, ends silently with no error
                // message.
                if (it is CancellationException) return@onFailure
                status.text = "Couldn't apply text"
                Toast.makeText(this@TextCompositionActivity, it.message ?: "Unknown error", Toast.LENGTH_SHORT).show()
            }
            // Reached after success, failure or cancellation, so the processing state is always
            // cleared.
            job = null
            setProcessing(false)
            progress.visibility = View.GONE
            progress.progress = 0
        }
    }

    override fun onColorClicked(color: Int, positionSelected: Int) {
        // Position 0 opens the picker starting from the current colour; any other swatch applies
        // its colour directly.
        if (positionSelected == 0) showColorPickerDialog(this.color, this@TextCompositionActivity) { picked ->
            this@TextCompositionActivity.color = picked
            rebuild()
        }
        else {
            this@TextCompositionActivity.color = color
            rebuild()
        }
    }

    override fun onSaveInstanceState(s: Bundle) {
        super.onSaveInstanceState(s)
        s.putInt("tab", activeTab)
        s.putFloat("previewSpeed", previewSpeed)
        // Sections exist only once ready; syncSection first stores the open section's edits so
        // they are saved too.
        if (ready) {
            syncSection()
            s.putParcelableArrayList(
                "sections",
                ArrayList(sections.map { sectionBundle(it) })
            )
            s.putInt("selectedSection", selectedSection)
        }
        s.putString("script", script)
        s.putFloat("px", px)
        s.putFloat("py", py)
        s.putFloat("font", font)
        s.putDouble("speed", speed)
        s.putInt("color", color)
        s.putLong("duration", duration)
        // -1 stands for an unset start or end.
        s.putLong("a", a ?: -1L)
        s.putLong("b", b ?: -1L)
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
        finishTimingAdjustment()
        pause()
    }

    override fun onDestroy() {
        closeEffects?.invoke()
        handler.removeCallbacks(tick)
        // The views are lateinit and may not exist if the activity is destroyed before setup.
        if (::others.isInitialized) clearOtherPreviews()
        job?.cancel()
        player?.release()
        if (::image.isInitialized) image.setImageDrawable(null)
        bitmap?.recycle()
        super.onDestroy()
    }
}
