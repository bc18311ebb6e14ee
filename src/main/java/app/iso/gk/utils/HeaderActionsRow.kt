/*
 * Wraps this row's media-counts child in a horizontally scrolling strip after inflation, and on
 * compact devices first resizes image buttons throughout the row. On each measure pass it measures
 * every other visible child to total the width they take. It then caps the strip at what is left
 * after minimumTitleSpace and the strip's margins, so the counts scroll instead of crowding the
 * rest of the row. The strip copies the counts row's visibility, but is GONE when compactTray is
 * set or no counts row was found.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import app.iso.gk.R

class HeaderActionsRow
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
    ) : LinearLayout(context, attrs) {
        // Pixel width kept free for the title. The setter requests a layout only when the value
        // actually changes.
        internal var minimumTitleSpace: Int = 0
            set(value) {
                if (field == value) return
                field = value
                requestLayout()
            }
        // Read only in onMeasure. Setting it does not request a layout, so it takes effect at the
        // next measure pass.
        internal var compactTray: Boolean = false
        private var counts: LinearLayout? = null
        private var strip: FilterStrip? = null

        override fun onFinishInflate() {
            super.onFinishInflate()
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            // This runs before the counts row is moved, so resize also reaches the counts row's
            // buttons by recursing into it as a nested LinearLayout.
            if (ExpandedHeaderActions.compactDevice(this)) resize(this)
            val row = findViewById<LinearLayout>(R.id.layoutHeaderMediaCounts) ?: return
            // Only a direct child is wrapped, because indexOfChild and removeView below act on
            // direct children only.
            if (row.parent != this) return
            counts = row
            row.gravity = Gravity.CENTER_VERTICAL or Gravity.END
            val index = indexOfChild(row)
            val params = row.layoutParams as LayoutParams
            // A copy of the old params gives the strip the counts row's weight, margins and size.
            val container = LayoutParams(params)
            removeView(row)
            // The counts row is moved into a horizontally scrollable strip at its old position.
            strip =
                FilterStrip(context, row).also {
                    addView(it, index, container)
                }
        }

        // Enlarges image buttons to a 44dp touch height while keeping a 20dp-wide icon area.
        private fun resize(parent: ViewGroup) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                if (child is ImageButton) {
                    val density = resources.displayMetrics.density
                    // Worked example: at density 2.0 the height is 88px. A 88px-wide button gets
                    // an inset of (88 - 40) / 2 = 24px on each side and a vertical padding of
                    // 24px.
                    val size = (44 * density).toInt()
                    val layoutParams = child.layoutParams
                    layoutParams.height = size
                    child.layoutParams = layoutParams
                    val width = child.layoutParams.width
                    // MATCH_PARENT and WRAP_CONTENT are negative, so only fixed widths get
                    // padding. A width under 20dp yields an inset of 0.
                    if (width > 0) {
                        val inset =
                            ((width - 20 * density) / 2)
                                .toInt()
                                .coerceAtLeast(0)
                        val vertical = (12f * density).toInt()
                        child.setPadding(inset, vertical, inset, vertical)
                    }
                } else if (child is LinearLayout) {
                    resize(child)
                }
            }
        }

        override fun onMeasure(
            widthMeasureSpec: Int,
            heightMeasureSpec: Int,
        ) {
            strip?.let { strip ->
                val counts = counts
                strip.visibility = if (compactTray || counts == null) GONE else counts.visibility
                // True for EXACTLY and AT_MOST. Under UNSPECIFIED the strip is left unbounded.
                val limited = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                var reserved = paddingLeft + paddingRight
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (child === strip || child.visibility == GONE) continue
                    // These children are measured here only to total their widths; super.onMeasure
                    // measures them again.
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
                    val params = child.layoutParams as LayoutParams
                    reserved += child.measuredWidth + params.leftMargin + params.rightMargin
                }
                val params = strip.layoutParams as LayoutParams
                // Example: with a 400px spec, minimumTitleSpace 100, reserved 250 and no strip
                // margins, the limit is 50. A negative result becomes 0.
                strip.limit =
                    if (limited) {
                        (
                            MeasureSpec.getSize(widthMeasureSpec) -
                                minimumTitleSpace -
                                reserved -
                                params.leftMargin -
                                params.rightMargin
                        ).coerceAtLeast(0)
                    } else {
                        Int.MAX_VALUE
                    }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

        // Holds the counts row as its single child and narrows the width it is offered to at most
        // limit.
        private class FilterStrip(
            context: Context,
            content: LinearLayout,
        ) : HorizontalScrollView(context) {
            /**
             * Int.MAX_VALUE means no cap, and the parent's spec is passed through unchanged.
             */
            var limit: Int = Int.MAX_VALUE

            init {
                // Fill-viewport stretches the content to the strip's width when the content is
                // narrower than the strip.
                isFillViewport = true
                isHorizontalScrollBarEnabled = false
                addView(
                    content,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ),
                )
            }

            override fun onMeasure(
                widthMeasureSpec: Int,
                heightMeasureSpec: Int,
            ) {
                val spec =
                    if (limit == Int.MAX_VALUE) {
                        widthMeasureSpec
                    } else {
                        val available = MeasureSpec.getSize(widthMeasureSpec)
                        // Example: available 300, limit 50 gives AT_MOST 50, so any wider content
                        // scrolls.
                        MeasureSpec.makeMeasureSpec(minOf(available, limit), MeasureSpec.AT_MOST)
                    }
                super.onMeasure(spec, heightMeasureSpec)
            }
        }
    }
