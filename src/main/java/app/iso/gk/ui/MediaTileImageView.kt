/*
 * Image view that sizes itself from its drawable's aspect ratio, within width limits taken from
 * the activity.
 */
package app.iso.gk.ui

import androidx.appcompat.widget.AppCompatImageView

import kotlin.math.max
import kotlin.math.min

/**
 * With no usable drawable the ratio is 1. An 800×400 drawable gives ratio 2, so the width is the
 * smallest of the available width, dp(240) and dp(180)×2, and the height is half that width. Both
 * sides are at least 1.
 */
class MediaTileImageView(private val activity: DuplicateHistoryActivity) : AppCompatImageView(activity) { override fun onMeasure(widthMeasureSpec: Int, heightSpec: Int) { val drawable = drawable; val ratio: Float = if (drawable != null && drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat() else 1f; val mode = MeasureSpec.getMode(widthMeasureSpec); val availableW = if (mode == MeasureSpec.UNSPECIFIED) activity.dp(240) else MeasureSpec.getSize(widthMeasureSpec); val maxW = activity.dp(240); val w = max(1, min(availableW, min(maxW, (activity.dp(180) * ratio).toInt()))); val h = max(1, (w / ratio).toInt()); setMeasuredDimension(w, h) } }
