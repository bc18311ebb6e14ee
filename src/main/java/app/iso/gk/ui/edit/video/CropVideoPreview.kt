/*
 * Shows a video TextureView scaled and shifted so only a crop rectangle of the source is visible,
 * centred on black. showCrop and size changes both post updateFrame, which resizes the clipping
 * viewport and offsets the texture inside it.
 */
package app.iso.gk.ui.edit.video

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout

class CropVideoPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private val viewport = FrameLayout(context).apply { clipChildren = true }
    val texture = TextureView(context)
    private var crop: VideoCropBounds? = null
    private var sourceWidth = 0
    private var sourceHeight = 0

    init {
        setBackgroundColor(Color.BLACK)
        addView(viewport)
        viewport.addView(texture)
    }

    internal fun showCrop(bounds: VideoCropBounds, width: Int, height: Int) {
        crop = bounds
        sourceWidth = width
        sourceHeight = height
        post { updateFrame() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post { updateFrame() }
    }

    private fun updateFrame() {
        val bounds = crop ?: return
        if (width <= 0 || height <= 0) return

        // One scale fits the crop inside the view and is applied to the whole source, so the crop
        // keeps its aspect ratio. Example: a 1080x1080 view and a 540x270 crop at x 100 give scale
        // 2, a 1080x540 viewport and a left margin of -200.
        val scale = minOf(width.toFloat() / bounds.width, height.toFloat() / bounds.height)
        viewport.layoutParams = LayoutParams(
            (bounds.width * scale).toInt(),
            (bounds.height * scale).toInt(),
            Gravity.CENTER,
        )
        texture.layoutParams = LayoutParams(
            (sourceWidth * scale).toInt(),
            (sourceHeight * scale).toInt(),
        ).apply {
            leftMargin = -(bounds.x * scale).toInt()
            topMargin = -(bounds.y * scale).toInt()
        }
    }
}
