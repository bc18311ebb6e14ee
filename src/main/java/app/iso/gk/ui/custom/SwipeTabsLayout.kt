/*
 * A FrameLayout that watches touches over its content and turns a horizontal swipe into selection
 * of a neighbouring page label. pages() supplies the labels, the current label and the selection
 * callback. Each ACTION_DOWN decides whether an AdjacentTabGesture is created, each move feeds it
 * offsets and elapsed time from the down point, and once it reports true the layout takes over the
 * stream. On release, the gesture's target index is mapped back to a label. The down position,
 * start time and intercepting flag are shared by both touch methods.
 */
package app.iso.gk.ui.custom

import android.annotation.SuppressLint
import android.content.Context
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.SeekBar
import app.obvoto.shared.gestures.AdjacentTabGesture

open class SwipeTabsLayout(context: Context) : FrameLayout(context)
{
	private var labels = emptyList<String>()
	private var selected = ""; private var select: ((String) -> Unit)? = null
	private var gesture: AdjacentTabGesture? = null
	private var x = 0f; private var y = 0f; private var started = 0L; private var intercepting = false

	fun pages(values: List<String>, current: String, onSelect: (String) -> Unit)
	{
		// An in-flight gesture was built from the old list and index, so it is cancelled when
		// either changes.
		if (values != labels || current != selected) gesture?.cancel()
		labels = values; selected = current; select = onSelect
	}

	/**
	 * Hit-tests in the view's own coordinates and reports whether the point lies on something that
	 * handles horizontal input itself: a nested SwipeTabsLayout, a text field, a seek bar, a
	 * horizontal scroll view or any view able to scroll sideways.
	 */
	private fun ownsHorizontal(view: View, x: Float, y: Float): Boolean
	{
		if (view.visibility != VISIBLE || x < 0 || y < 0 || x >= view.width || y >= view.height) return false
		if (view is SwipeTabsLayout || view is EditText || view is SeekBar || view is HorizontalScrollView ||
			view.canScrollHorizontally(-1) || view.canScrollHorizontally(1)) return true
		// Children are walked last to first, so the topmost drawn child is checked first.
		if (view is ViewGroup) for (i in view.childCount - 1 downTo 0)
		{
			val child = view.getChildAt(i)
			// Adds the parent's scroll and removes the child's offset, e.g. x 50 in a parent
			// scrolled by 20 over a child at left 30 gives 40.
			if (ownsHorizontal(child, view.scrollX + x - child.left, view.scrollY + y - child.top)) return true
		}
		return false
	}

	override fun onInterceptTouchEvent(event: MotionEvent): Boolean
	{
		when (event.actionMasked)
		{
			MotionEvent.ACTION_DOWN -> {
				intercepting = false; x = event.x; y = event.y; started = event.eventTime
				val owned = (0 until childCount).any { val child = getChildAt(it); ownsHorizontal(child, x - child.left, y - child.top) }
				// No gesture means no swipe: a touch starting on such a view, or coming from a
				// mouse, is left entirely to the children.
				gesture = if (owned || event.isFromSource(InputDevice.SOURCE_MOUSE)) null
				else AdjacentTabGesture(labels.indexOf(selected), labels.size, ViewConfiguration.get(context).scaledTouchSlop.toFloat(), resources.displayMetrics.density)
			}
			MotionEvent.ACTION_MOVE ->
				if (gesture?.move(event.x - x, event.y - y, event.eventTime - started) == true)
				{ intercepting = true; parent?.requestDisallowInterceptTouchEvent(true) }
			MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> gesture?.cancel()
		}
		// Once true, children receive ACTION_CANCEL and later events go to onTouchEvent.
		return intercepting || super.onInterceptTouchEvent(event)
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent): Boolean
	{
		if (!intercepting) return super.onTouchEvent(event)
		when (event.actionMasked)
		{
			MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
				// Only a real release asks for a target, from horizontal distance alone; a cancel
				// discards it.
				val target = if (event.actionMasked == MotionEvent.ACTION_UP) gesture?.finish(event.x - x) else null
				// State is cleared before the callback runs, so a pages() call from inside it
				// finds no gesture to cancel.
				gesture = null; intercepting = false; parent?.requestDisallowInterceptTouchEvent(false)
				target?.let { select?.invoke(labels[it]) }
			}
			MotionEvent.ACTION_POINTER_DOWN -> gesture?.cancel()
		}
		// Keeps consuming events for as long as the swipe is owned.
		return true
	}
}
