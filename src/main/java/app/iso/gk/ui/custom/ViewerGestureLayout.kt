/*
 * A ViewGroup that lays out three children side by side, with widths from ViewerGestureRegions,
 * and detects two-finger gestures over them. Both layout methods expect the first three children
 * to exist. Once a second pointer appears and onTransform is set, it takes the touch stream, calls
 * onMultiStart and feeds the first two pointer positions to ViewerPinchGesture. onTransform
 * receives each result as factor, pan and focus point.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import app.obvoto.shared.gestures.ViewerGestureRegions
import app.obvoto.shared.gestures.ViewerPinchGesture

class ViewerGestureLayout @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, style: Int = 0
): ViewGroup(context, attrs, style)
{
	var onTransform: ((Float, Float, Float, Float, Float) -> Unit)? = null
	var onMultiStart: (() -> Unit)? = null
	/**
	 * Built on first use, with 8 dp converted to pixels, because resources are needed.
	 */
	private val pinch by lazy { ViewerPinchGesture(8f * resources.displayMetrics.density) }
	private var active = false
	/**
	 * Splitting lets each finger go to whichever column it lands on.
	 */
	init { isMotionEventSplittingEnabled = true }

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
	{
		val width = MeasureSpec.getSize(widthMeasureSpec); val height = MeasureSpec.getSize(heightMeasureSpec)
		val regions = ViewerGestureRegions.proportional(width)
		// Every column fills the full height; only the widths differ.
		val childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(regions.start, MeasureSpec.EXACTLY), childHeight)
		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(regions.center, MeasureSpec.EXACTLY), childHeight)
		getChildAt(2).measure(MeasureSpec.makeMeasureSpec(regions.end, MeasureSpec.EXACTLY), childHeight)
		setMeasuredDimension(width, height)
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)
	{
		val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
		var offset = 0
		for (i in 0 until childCount)
		{
			val child = getChildAt(i)
			offset += child.measuredWidth
			// Right-to-left mirrors the order, e.g. widths 100, 200 and 100 in 400 give lefts 0,
			// 100, 300, or 300, 100, 0 when mirrored.
			val childLeft = if (rtl) width - offset else offset - child.measuredWidth
			child.layout(childLeft, 0, childLeft + child.measuredWidth, child.measuredHeight)
		}
	}

	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean
	{
		// Each new gesture starts from a clean pinch state.
		if (ev.actionMasked == MotionEvent.ACTION_DOWN) { active = false; pinch.reset() }
		if (!active && ev.pointerCount >= 2 && onTransform != null)
		{
			// The first update uses moving=false, to set a baseline rather than report movement.
			active = true; updatePinch(ev, moving = false); onMultiStart?.invoke()
			parent?.requestDisallowInterceptTouchEvent(true)
		}
		return active || super.onInterceptTouchEvent(ev)
	}

	override fun onTouchEvent(event: MotionEvent): Boolean
	{
		if (!active) return super.onTouchEvent(event)
		when (event.actionMasked)
		{
			MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { active = false; pinch.reset(); parent?.requestDisallowInterceptTouchEvent(false) }
			// Resetting after a lifted finger makes the next update re-baseline instead of
			// jumping.
			MotionEvent.ACTION_POINTER_UP -> pinch.reset()
			else -> if (event.pointerCount == 2) updatePinch(event, event.actionMasked == MotionEvent.ACTION_MOVE) else pinch.reset()
		}
		return true
	}

	private fun updatePinch(event: MotionEvent, moving: Boolean)
	{
		// A null result means there is nothing to report yet.
		val values = pinch.update(event.getX(0), event.getY(0), event.getX(1), event.getY(1), moving) ?: return
		onTransform?.invoke(values.factor, values.dx, values.dy, values.focusX, values.focusY)
	}
}
