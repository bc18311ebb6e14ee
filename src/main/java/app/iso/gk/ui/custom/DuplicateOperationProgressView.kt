/*
 * Builds a two-row progress panel in code. The top row holds a 0–100 bar with percentage text, and
 * the bottom row holds counts on the left and detail on the right. bind copies either a
 * DuplicateActivityProgress or its separate fields into these views. It shows or hides the panel,
 * switches the bar between indeterminate and fixed progress, and builds the bar's accessibility
 * description from the status and the labels.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import app.iso.gk.R
import app.iso.gk.utils.DuplicateActivityProgress
import com.google.android.material.color.MaterialColors
import com.google.android.material.progressindicator.LinearProgressIndicator

class DuplicateOperationProgressView(context: Context) : LinearLayout(context) {
    internal val bar = LinearProgressIndicator(context).apply {
        max = 100
        trackThickness = dp(6)
        trackCornerRadius = dp(3)
        val color = MaterialColors.getColor(this, R.attr.colorPrimary)
        setIndicatorColor(color)
        // Alpha 51 out of 255 gives the track about 20% of the indicator colour.
        setTrackColor(MaterialColors.compositeARGBWithAlpha(color, 51))
    }
    internal val percentage = TextView(context).apply {
        textSize = 12f
        setPadding(dp(12), 0, 0, 0)
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
    }
    internal val counts = TextView(context).apply {
        textSize = 12f
        setPadding(0, dp(4), dp(8), dp(8))
    }
    internal val detail = TextView(context).apply {
        textSize = 12f
        setPadding(0, dp(4), 0, dp(8))
        gravity = Gravity.END
    }

    init {
        orientation = VERTICAL
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                // Zero width with weight 1 makes the bar fill whatever width the percentage text
                // leaves.
                addView(bar, LayoutParams(0, dp(12), 1f))
                addView(percentage, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            },
            LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
        addView(
            LinearLayout(context).apply {
                addView(counts, LayoutParams(0, WRAP_CONTENT, 1f))
                addView(detail, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            },
            LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
    }

    /**
     * Converts dp to pixels and truncates the result, so 6 dp at density 2.0 gives 12 px and at
     * density 1.5 gives 9 px.
     */
    private fun dp(value: Int): Int {
        val density = resources.displayMetrics.density
        return (value * density).toInt()
    }

    fun bind(progress: DuplicateActivityProgress, status: String) =
        bind(
            progress.visible,
            progress.indeterminate,
            progress.percent,
            progress.percentLabel,
            progress.counts,
            progress.detail,
            status
        )

    fun bind(
        visible: Boolean,
        indeterminate: Boolean,
        percent: Int,
        percentLabel: String,
        countsLabel: String,
        detailLabel: String,
        status: String
    ) {
        isVisible = visible
        bar.isIndeterminate = indeterminate
        // A fixed value is set only when the bar is determinate, and the change is not animated.
        if (!indeterminate) bar.setProgressCompat(percent, false)
        percentage.bindUpdate(percentLabel)
        counts.bindUpdate(countsLabel)
        detail.bindUpdate(detailLabel)
        // Screen readers hear the status and all three labels together, for example "Scanning:
        // 40%, 4 of 10, photo.jpg".
        bar.contentDescription = "$status: $percentLabel, $countsLabel, $detailLabel"
    }

    private fun TextView.bindUpdate(value: String) {
        // Skips text that is unchanged, so repeated binds with the same labels do not reset the
        // views.
        if (text.toString() != value) text = value
    }
}
