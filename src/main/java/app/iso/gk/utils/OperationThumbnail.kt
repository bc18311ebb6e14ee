/*
 * A square thumbnail for an operation's local file, visible only after bind has been called and
 * availableWidth has set a nonzero size. render shows a text-file icon, then loads the file with
 * Glide when its extension marks it as an image or video. The requested field records the path
 * already rendered, so repeat renders with a drawable present do nothing. Detaching clears both
 * the request and requested, so reattaching reloads the file.
 */
package app.iso.gk.utils

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import app.iso.gk.R
import app.obvoto.shared.screens.syncProgressThumbnailSize
import com.bumptech.glide.Glide
import java.io.File

class OperationThumbnail(
    context: Context,
    private val syncProgress: Boolean = false,
) : AppCompatImageView(context) {
    private var path: String? = null
    private var enabled = false
    private var requested: String? = null
    private var thumbnailDp = 0

    init {
        visibility = GONE
        scaleType = ImageView.ScaleType.CENTER_CROP
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Size in dp: in syncProgress mode it comes from syncProgressThumbnailSize; otherwise it is 64
     * at 520dp or wider and 0 below. For example, a width of 400 gives 0, which hides the view and
     * clears its image.
     */
    fun availableWidth(widthDp: Float) {
        val next = when {
            syncProgress -> syncProgressThumbnailSize(widthDp)
            widthDp >= 520f -> 64
            else -> 0
        }
        if (thumbnailDp == next) return
        thumbnailDp = next
        if (next > 0) {
            layoutParams = layoutParams.apply {
                val size = (next * resources.displayMetrics.density).toInt()
                width = size
                height = size
            }
        }
        visibility = if (next > 0 && enabled) VISIBLE else GONE
        if (next > 0 && enabled) render() else {
            Glide.with(context.applicationContext).clear(this)
            requested = null
            setImageDrawable(null)
        }
    }

    fun bind(localPath: String?) {
        // A first bind counts as changed even if the path is the same, because enabled starts
        // false.
        val changed = path != localPath || !enabled
        enabled = true
        visibility = if (thumbnailDp > 0) VISIBLE else GONE
        path = localPath
        if (thumbnailDp > 0 && changed) render()
    }

    private fun render() {
        val next = path
        if (requested == next && drawable != null) return
        Glide.with(context.applicationContext).clear(this)
        requested = next
        setImageResource(R.drawable.ic_file_text)
        if (next.isNullOrBlank()) return
        // The extension is the text after the last dot, lowercased: "clip.MP4" gives "mp4". A name
        // with no dot gives "", which keeps the text icon.
        val extension = next.substringAfterLast('.', "").lowercase()
        val visual = extension in setOf(
            "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "avif",
            "mp4", "mkv", "webm", "mov", "3gp", "avi",
        )
        if (!visual) return
        Glide.with(context.applicationContext)
            .load(File(next))
            .override(160)
            .centerCrop()
            .placeholder(R.drawable.ic_file_text)
            .error(R.drawable.ic_file_text)
            .dontAnimate()
            .into(this)
    }

    override fun onDetachedFromWindow() {
        Glide.with(context.applicationContext).clear(this)
        requested = null
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (thumbnailDp > 0 && enabled) render()
    }

    companion object {
        /**
         * Binds the descendant tagged "banner.thumbnail"; if no such view exists, nothing happens.
         */
        fun bind(root: View, path: String?) {
            root.findViewWithTag<OperationThumbnail>("banner.thumbnail")?.bind(path)
        }
    }
}
