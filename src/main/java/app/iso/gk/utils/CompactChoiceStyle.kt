/*
 * Gives chips and Material buttons shared compact typography and 8dp-based geometry scaled by
 * display density. typography sets 14sp text, weight 500 on API 28 and later, no font padding and
 * a 20sp line height; chip and button apply it first, then their paddings, corners and minimum
 * sizes.
 */
package app.iso.gk.utils

import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip

internal object CompactChoiceStyle {
    const val GAP_DP = 8
    /**
     * Pixels are truncated: density 2.75 gives 22.
     */
    fun gap(view: View): Int = (GAP_DP * view.resources.displayMetrics.density).toInt()

    fun typography(view: TextView) {
        view.textSize = 14f
        view.typeface = if (Build.VERSION.SDK_INT >= 28) Typeface.create(view.typeface, 500, false)
        else Typeface.create(view.typeface, Typeface.NORMAL)
        view.includeFontPadding = false
        view.letterSpacing = 0.007142857f
        TextViewCompat.setLineHeight(view, (20 * view.resources.displayMetrics.scaledDensity).toInt())
    }

    fun chip(view: Chip) {
        typography(view)
        val density = view.resources.displayMetrics.density
        view.chipStartPadding = GAP_DP * density
        view.chipEndPadding = GAP_DP * density
        view.textStartPadding = GAP_DP * density
        view.textEndPadding = GAP_DP * density
        view.minHeight = 0
        view.minimumHeight = 0
        // Height is 32dp or the 20sp line plus 12dp, whichever is larger; density 2 with
        // scaledDensity 3 gives max(64, 84) = 84 px.
        view.chipMinHeight = maxOf(32 * density, 20 * view.resources.displayMetrics.scaledDensity + GAP_DP * density * 1.5f)
        // Requests a 48dp touch target separate from the drawn height.
        view.ensureAccessibleTouchTarget((48 * density).toInt())
        view.shapeAppearanceModel = view.shapeAppearanceModel.toBuilder()
            .setAllCornerSizes(GAP_DP * density)
            .build()
        view.chipStrokeWidth = density
    }

    fun button(view: MaterialButton) {
        typography(view)
        val density = view.resources.displayMetrics.density
        view.isAllCaps = false
        view.cornerRadius = (GAP_DP * density).toInt()
        view.insetTop = (GAP_DP * density).toInt()
        view.insetBottom = (GAP_DP * density).toInt()
        // Density 2 with scaledDensity 2 gives max(96, 72) = 96 px.
        val touch = maxOf(48 * density, 20 * view.resources.displayMetrics.scaledDensity + 16 * density).toInt()
        view.minHeight = touch
        view.minimumHeight = touch
        view.minWidth = (48 * density).toInt()
        view.minimumWidth = (48 * density).toInt()
        view.setPaddingRelative((16 * density).toInt(), 0, (16 * density).toInt(), 0)
        view.iconPadding = (GAP_DP * density).toInt()
    }
}
