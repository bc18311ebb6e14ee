/*
 * Applies the header count and the filter-active colors to plain Android views, resolving each
 * color from the view's theme with a Material fallback.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.iso.gk.R
import com.google.android.material.color.MaterialColors
import java.text.NumberFormat

fun setHeaderFilterActive(
    icon: ImageView,
    count: TextView,
    active: Boolean,
) {
    // Active uses the theme's colorPrimary list and inactive uses the secondary text color; the
    // icon and the count get the same list.
    val tint = if (active) {
        val tint = intArrayOf(R.attr.colorPrimary)
        val typedArray = icon.context.obtainStyledAttributes(tint)
        val activeColor = typedArray.getColorStateList(0)
        // Recycled before the result is used; MaterialColors is consulted only when the attribute
        // yields no color list.
        typedArray.recycle()
        activeColor ?: ColorStateList.valueOf(MaterialColors.getColor(icon, R.attr.colorPrimary))
    } else {
        secondaryTextColor(icon.context)
    }
    icon.imageTintList = tint
    count.setTextColor(tint)
}

private fun secondaryTextColor(context: Context): ColorStateList {
    val typedArray = context.obtainStyledAttributes(
        intArrayOf(android.R.attr.textColorSecondary),
    )
    val secondaryColor = typedArray.getColorStateList(0)
    typedArray.recycle()
    // Falls back to colorOnSurfaceVariant, resolved through a temporary View because
    // MaterialColors takes a view.
    return secondaryColor ?: ColorStateList.valueOf(
        MaterialColors.getColor(View(context), R.attr.colorOnSurfaceVariant),
    )
}

fun setHeaderMediaCount(
    container: View?,
    label: TextView?,
    value: Int,
    showZero: Boolean = false,
) {
    label?.text = NumberFormat.getIntegerInstance().format(value)
    // Zero and negative counts hide the container unless showZero is set; for example, 0 gives
    // GONE and 5 gives VISIBLE with the text "5".
    container?.visibility = if (showZero || value > 0) View.VISIBLE else View.GONE
}
