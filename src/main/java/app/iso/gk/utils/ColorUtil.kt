package app.iso.gk.utils

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

object ColorUtil {
    /** A new rainbow swatch on each read, so no two views share one drawable. */
    val rainbowGradient: GradientDrawable
        get() = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED)
        ).apply { shape = GradientDrawable.OVAL }
}
