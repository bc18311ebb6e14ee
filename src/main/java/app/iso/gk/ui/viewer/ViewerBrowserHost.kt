/*
 * Lays out a header, a content view and a footer as full-width vertical bands. The header is
 * measured first and the footer in the space left below it. ViewerBrowserBands then turns the
 * measured heights into the content height and the band edges, and onMeasure and onLayout both use
 * it so their results agree. A request for layout made outside a layout pass also posts a frame
 * callback. That callback re-measures and re-lays out the host at its current size, so a change in
 * a child settles even if the parent never runs a new pass.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.obvoto.shared.screens.ViewerBrowserBands

/** Viewer media pane laid out as an optional header, the content and an optional footer in vertical bands. */
class ViewerBrowserHost(
    context: Context, private val header: View? = null, private val footer: View? = null,
) : ViewGroup(context) {
    private var content: View? = null
    private var layoutScheduled = false

    /**
     * Runs on the next animation frame. It only acts if a layout is still pending and the host has
     * a nonzero size. Then it measures with EXACTLY specs at the current width and height and lays
     * out at the current bounds, so the host's own size never changes here.
     */
    private val completeChildLayout = Runnable {
        // Cleared first so that a requestLayout during the measure below can schedule another
        // frame.
        layoutScheduled = false
        if (isAttachedToWindow && isShown && isLayoutRequested && width > 0 && height > 0) {
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
            layout(left, top, right, bottom)
        }
    }

    init {
        // These views are added without params, so they get generateDefaultLayoutParams.
        header?.let(::addView)
        footer?.let(::addView)
    }

    fun installContent(view: View) {
        // Each host takes a single content view; a second call throws IllegalStateException.
        check(content == null)
        content = view
        // Inserted at index 1 after a header, or at 0 without one, so the children stay in the
        // order header, content, footer.
        addView(view, if (header == null) 0 else 1)
    }

    override fun requestLayout() {
        super.requestLayout()
        // Finish a layout requested outside a layout pass on the next animation frame, at the current size.
        if (isAttachedToWindow && !layoutScheduled && !isInLayout) {
            layoutScheduled = true
            // The flag keeps many requests in one frame down to one posted callback.
            postOnAnimation(completeChildLayout)
        }
    }

    override fun onDetachedFromWindow() {
        // A pending frame callback is dropped, and the flag is reset so the next attach can post
        // again.
        removeCallbacks(completeChildLayout)
        layoutScheduled = false
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val width = MeasureSpec.getSize(widthSpec)
        val height = MeasureSpec.getSize(heightSpec)
        val exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        // The header may use up to the full height. The footer gets at most what the header left,
        // and the content gets exactly its band.
        header?.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
        val headerHeight = header?.measuredHeight ?: 0
        footer?.measure(exactWidth, MeasureSpec.makeMeasureSpec(height - headerHeight, MeasureSpec.AT_MOST))
        val bands = measureBands(height)
        content?.measure(exactWidth, MeasureSpec.makeMeasureSpec(bands.content, MeasureSpec.EXACTLY))
        // The host takes the spec sizes as given, whatever the mode.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Recomputed from the children's measured heights, so the bands match those used in
        // onMeasure.
        val bands = measureBands(bottom - top)
        val width = right - left
        header?.layout(0, 0, width, bands.header)
        content?.layout(0, bands.header, width, bands.footerTop)
        footer?.layout(0, bands.footerTop, width, bottom - top)
    }

    private fun measureBands(height: Int) = ViewerBrowserBands.measure(
        height, header?.measuredHeight ?: 0, footer?.measuredHeight ?: 0,
    )

    override fun generateDefaultLayoutParams() = LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
    )
}
