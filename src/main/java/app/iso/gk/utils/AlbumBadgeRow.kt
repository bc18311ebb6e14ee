/*
 * Moves a list of badge views out of their parent into this ViewGroup, which takes their place in
 * that parent. Each measure pass gets a scale factor from statusBadgeScale and sizes every visible
 * badge to its original width and height times that factor. Layout pins badge 3 to the end edge,
 * places the others after badge 0 when it is visible, and mirrors positions for right-to-left.
 * Setting storageOffset moves badge 3 down and requests a new layout.
 */
package app.iso.gk.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.obvoto.shared.controls.statusBadgeScale
import kotlin.math.max
import kotlin.math.roundToInt

internal class AlbumBadgeRow(
    context: Context,
    private val badges: List<View>,
) : ViewGroup(context) {
    /**
     * Copies of the badges' params taken before init swaps them for wrap-content ones; all scaling
     * and placement read these copies, so each badge must start with MarginLayoutParams.
     */
    private val original: List<MarginLayoutParams> = badges.map {
        MarginLayoutParams(it.layoutParams as MarginLayoutParams)
    }
    /**
     * Two dp in pixels, e.g. density 2.75 gives 5.5, rounded to 6.
     */
    private val gap = (2 * resources.displayMetrics.density).roundToInt()

    /** Extra top offset applied to the storage badge (index 3). */
    var storageOffset = 0
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    init {
        // Move the badges out of their current parent into this row, which takes their place.
        val barParent = badges.first().parent as ViewGroup
        badges.forEach {
            barParent.removeView(it)
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            it.translationZ = 0f
        }
        elevation = 14 * resources.displayMetrics.density
        barParent.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val rowWidth = MeasureSpec.getSize(widthMeasureSpec)
        val leftSelected = badges[0].visibility == VISIBLE
        // Index 1 supplies the status width when visible, otherwise index 2 does.
        val centerMargin = if (badges[1].visibility == VISIBLE) 1 else 2
        val scale = statusBadgeScale(
            width = rowWidth.toFloat(),
            start = original[0].marginStart.toFloat(),
            end = original[3].marginEnd.toFloat(),
            gap = gap.toFloat(),
            selectionWidth = original[0].width.toFloat(),
            statusWidth = original[centerMargin].width.toFloat(),
            storageWidth = if (badges[3].visibility == VISIBLE) original[3].width.toFloat() else 0f,
            selecting = leftSelected,
            hasStatus = badges[centerMargin].visibility == VISIBLE,
        )
        var rowHeight = 0
        badges.forEachIndexed { index, badge ->
            if (badge.visibility != VISIBLE) return@forEachIndexed
            val p = original[index]
            // Exact sizes, e.g. an original width of 40 at scale 0.8 gives 32 px.
            badge.measure(
                MeasureSpec.makeMeasureSpec((p.width * scale).roundToInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((p.height * scale).roundToInt(), MeasureSpec.EXACTLY),
            )
            // Height counts each badge's top offset, so a larger storageOffset makes the row
            // taller.
            rowHeight = max(rowHeight, top(index) + badge.measuredHeight)
        }
        setMeasuredDimension(rowWidth, resolveSize(rowHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val rowWidth = right - left
        val leftBadge = badges[0]
        badges.forEachIndexed { index, badge ->
            if (badge.visibility != VISIBLE) return@forEachIndexed
            val start = when {
                // End-aligned, clamped to 0 when the badge is wider than the space left.
                index == 3 -> max(0, rowWidth - original[index].marginEnd - badge.measuredWidth)
                // Badges 1 and 2 both start here, right after badge 0 plus the gap.
                index != 0 && leftBadge.visibility == VISIBLE ->
                    original[0].marginStart + leftBadge.measuredWidth + gap
                else -> original[index].marginStart
            }
            // Mirrors for RTL: width 300, start 10, badge 40 gives a left of 250.
            val rowLeft = if (layoutDirection == LAYOUT_DIRECTION_RTL) rowWidth - start - badge.measuredWidth else start
            val y = top(index)
            badge.layout(rowLeft, y, rowLeft + badge.measuredWidth, y + badge.measuredHeight)
        }
    }

    private fun top(index: Int): Int =
        original[index].topMargin + if (index == 3) storageOffset else 0
}
