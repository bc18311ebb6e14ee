/*
 * Creates an image button showing a left or right arrow that runs the given action on click. Its
 * tint is grey while the button is disabled and white otherwise, and its ripple draws over a solid
 * surface color.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import app.iso.gk.R

/** Builds a previous/next arrow button with a ripple background that greys out when disabled. */
fun duplicateNavigationArrow(context: Context, previous: Boolean, description: String, action: () -> Unit): AppCompatImageButton =
    AppCompatImageButton(context).apply {
        setImageResource(if (previous) R.drawable.ic_arrow_left else R.drawable.ic_arrow_right)
        // 12 dp of padding on every side, for example 36 px at density 3.
        val arrowPadding = (12 * resources.displayMetrics.density).toInt()
        setPadding(arrowPadding, arrowPadding, arrowPadding, arrowPadding)
        scaleType = ImageView.ScaleType.FIT_CENTER
        // The first matching state set wins. The disabled set is listed first, and the empty set
        // then matches every enabled button.
        imageTintList = ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()), intArrayOf(0xFF888888.toInt(), 0xFFFFFFFF.toInt()))
        background = RippleDrawable(
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.media_ripple)),
            ColorDrawable(ContextCompat.getColor(context, R.color.media_arrow_surface)), null)
        contentDescription = description
        setOnClickListener { action() }
    }
