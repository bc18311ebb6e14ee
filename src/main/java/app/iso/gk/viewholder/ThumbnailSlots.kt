/*
 * Lays out its first count children as fixed slots whose sizes and positions come from
 * AlbumCoverGeometry, built with the same constant 4 in both passes. onMeasure takes the full size
 * the parent offers and measures each child to exactly its slot. onLayout rebuilds the geometry
 * from the final bounds and places each child, mirroring positions in right-to-left layouts.
 * Changing count starts a new layout pass.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.view.View
import android.view.ViewGroup

import app.obvoto.shared.controls.AlbumCoverGeometry

internal class ThumbnailSlots(context: Context) : ViewGroup(context) {
    /**
     * The count must not exceed the number of children, since every index below it is read with
     * getChildAt; setting the same value again skips the layout request.
     */
    var count = 0
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    init {
        // Screen readers skip the slot children entirely.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val geometry = AlbumCoverGeometry(count, width, height, 4)
        repeat(count) { index ->
            val slot = geometry.slot(index)
            getChildAt(index).measure(
                MeasureSpec.makeMeasureSpec(slot.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(slot.height, MeasureSpec.EXACTLY),
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val geometry = AlbumCoverGeometry(count, width, bottom - top, 4)
        repeat(count) { index ->
            val slot = geometry.slot(index)
            // Mirror slots horizontally for right-to-left layouts
            val actualSlotLeft = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                // Mirrors the slot across the view's width, for example width 300, slot x 20 and
                // slot width 100 give a left edge of 180.
                width - slot.x - slot.width
            } else {
                slot.x
            }
            getChildAt(index).layout(
                actualSlotLeft,
                slot.y,
                actualSlotLeft + slot.width,
                slot.y + slot.height,
            )
        }
    }
}
