package app.iso.gk.ui.edit

import android.graphics.Bitmap
import android.widget.ImageView
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.ColorListener

class TextCompositionActivity : ThemedActivity(), ColorListener {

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

    /**
     * Holds the section list together with the selected index, so the index only has meaning
     * against that same list.
     */
    private data class HistoryState(
        val sections: List<EditState>,
        val selected: Int
    )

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
     * Read lazily because the intent is not yet attached while property initializers run; a
     * missing "ar" extra falls back to 1f.
     */
    private val ar by lazy { intent.getFloatExtra("ar", 1f) }
    private val previewResolution = 1920
    private val sections = mutableListOf<EditState>()
    private var image: ImageView? = null
    private var shown: String? = null
    private var bitmap: Bitmap? = null
    private var color = COLOR_SMOKE
    private var look = TextLook.CLASSIC
    private var motion = TextMotion.STILL
    private var motionSpeed = 1f
    private var speed = 28.0
    private var duration = 2_000L

}
