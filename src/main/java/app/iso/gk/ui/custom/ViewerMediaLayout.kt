/*
 * A RelativeLayout that lets a ViewerVideoScrub claim drags beginning where isScrubStart approves.
 * On ACTION_DOWN the touch becomes a candidate. Each intercepted event is then offered to
 * scrub.touch with the flag set, until it returns true. From then on the layout owns the gesture
 * and sends every later event to scrub.touch in onTouchEvent.
 */
package app.iso.gk.ui.custom

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import app.iso.gk.utils.ViewerVideoScrub

class ViewerMediaLayout @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, style: Int = 0
): RelativeLayout(context, attrs, style)
{
	var scrub: ViewerVideoScrub? = null
	var isScrubStart: ((MotionEvent) -> Boolean)? = null
	private var candidate = false
	private var ownsGesture = false

	override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean)
	{
		// While a candidate is pending, children cannot block interception by this layout or its
		// ancestors.
		if (!candidate) super.requestDisallowInterceptTouchEvent(disallowIntercept)
	}

	/**
	 * Maps the view's bounds into this layout's coordinates; a detached or hidden view never
	 * matches.
	 */
	fun contains(view: View, event: MotionEvent): Boolean
	{
		if (!view.isAttachedToWindow || !view.isShown) return false
		val bounds = Rect(0, 0, view.width, view.height)
		offsetDescendantRectToMyCoords(view, bounds)
		return bounds.contains(event.x.toInt(), event.y.toInt())
	}

	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean
	{
		if (ev.actionMasked == MotionEvent.ACTION_DOWN)
		{ ownsGesture = false; candidate = isScrubStart?.invoke(ev) == true }
		if (ownsGesture) return true
		if (candidate && scrub?.touch(ev, true) == true) { ownsGesture = true; return true }
		if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL
			|| ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) candidate = false
		return super.onInterceptTouchEvent(ev)
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent): Boolean
	{
		if (!ownsGesture) return super.onTouchEvent(event)
		scrub?.touch(event)
		// Both flags clear at the end, so the next gesture starts unclaimed.
		if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL)
		{ ownsGesture = false; candidate = false }
		return true
	}
}
