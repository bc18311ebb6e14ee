/*
 * Turns touch drags and pointer-wheel scrolls over an artwork area into page navigation or
 * vertical brightness and volume adjustments. The host assigns the lambda properties, which supply
 * screen-coordinate rectangles and callbacks, before input arrives. A touch stream begins in
 * dispatchTouchEvent, which flags it as excluded when ACTION_DOWN lands in excludedBounds.
 * onInterceptTouchEvent then records the start point, the edge flags and the starting levels, and
 * claims the stream once the gesture axis suits navigation or an edge drag. onTouchEvent applies
 * the drag or navigates on lift, while wheel input is handled separately in
 * dispatchGenericMotionEvent.
 */
package app.iso.gk.ui.viewer

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import app.iso.gk.utils.ViewerEdgeHit
import app.iso.gk.utils.ViewerPlaybackSettings
import app.obvoto.shared.gestures.ViewerEdgeAdjustment
import app.obvoto.shared.gestures.ViewerEdgeGesture
import app.obvoto.shared.gestures.ViewerWheelNavigation
import kotlin.math.abs
import kotlin.math.max

object MusicArtworkGestures {
    class Region(context: Context) : LinearLayout(context) {
        var bounds: () -> Rect = { Rect() }
        var excludedBounds: () -> Rect = { Rect() }
        var navigate: (Int) -> Unit = {}
        var canNavigate: () -> Boolean = { true }
        var dispatchWheelToContent: (Float, Float) -> Boolean = { _, _ -> false }
        var hasAudio: () -> Boolean = { true }
        private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
        /**
         * The gesture is built from the larger of twice the touch slop and 18 dp, followed by the
         * slop itself.
         */
        private val gesture = ViewerEdgeGesture(max(slop * 2, 18 * resources.displayMetrics.density), slop)
        private val wheel = ViewerWheelNavigation()
        private var active = false
        private var startX = 0f
        private var startY = 0f
        private var volumeEdge = false
        private var initialVolume = 0f
        private var brightnessEdge = false
        private var initialBrightness = 0f
        private var excludedStream = false
        /**
         * Stays true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, excluded streams included.
         */
        var touching = false
            private set

        override fun dispatchTouchEvent(e: MotionEvent): Boolean {
            if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                touching = true
                // This is set before the super call because onInterceptTouchEvent runs inside that
                // call and must already see it.
                excludedStream = excludedBounds().contains(e.rawX.toInt(), e.rawY.toInt())
            }
            val handled = super.dispatchTouchEvent(e)
            // The flag is cleared only after super, so interception still treats the final UP or
            // CANCEL as excluded.
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                touching = false
                excludedStream = false
            }
            return handled
        }

        private fun activity(): Activity? {
            var c: Context? = context
            // Unwraps base contexts until an Activity turns up, and returns null if the chain ends
            // without one.
            while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
            return null
        }
        private fun atBrightnessEdge(e: MotionEvent): Boolean {
            val rect = Rect()
            // The x offset is measured from the view's global left edge; the side argument is -1
            // here and 1 for volume.
            return getGlobalVisibleRect(rect) && inside(e) &&
                ViewerEdgeHit.contains(this, e.rawX - rect.left, -1)
        }
        private fun atVolumeEdge(e: MotionEvent): Boolean {
            val rect = Rect()
            // The volume edge also needs audio to be present and the point to lie inside the
            // view's visible rectangle.
            return hasAudio() && inside(e) && getGlobalVisibleRect(rect) &&
                rect.contains(e.rawX.toInt(), e.rawY.toInt()) &&
                ViewerEdgeHit.contains(this, e.rawX - rect.left, 1)
        }
        private fun inside(e: MotionEvent) = bounds().contains(e.rawX.toInt(), e.rawY.toInt())
        override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
            // An excluded stream is never claimed, and clearing active lets onTouchEvent fall back
            // to the default handling.
            if (excludedStream) { active = false; gesture.cancel(); return false }
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The start point and the levels are captured once here, so later moves are
                    // measured from the touch-down state.
                    active = inside(e); startX = e.rawX; startY = e.rawY; gesture.reset()
                    volumeEdge = atVolumeEdge(e); initialVolume = ViewerPlaybackSettings.volume(context)
                    brightnessEdge = atBrightnessEdge(e)
                    // Falls back to 0.5 when no Activity is found.
                    initialBrightness = activity()?.let { ViewerPlaybackSettings.currentBrightness(it) } ?: 0.5f
                }
                MotionEvent.ACTION_MOVE -> if (active) {
                    gesture.update(e.rawX - startX, e.rawY - startY)
                    // Returning true steals the stream from the children. Horizontal movement is
                    // claimed only if navigation is allowed, and vertical movement only at an
                    // edge. Any other axis leaves the children in control.
                    return (canNavigate() && gesture.axis == ViewerEdgeGesture.Axis.HORIZONTAL) ||
                        ((volumeEdge || brightnessEdge) && gesture.axis == ViewerEdgeGesture.Axis.VERTICAL)
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                    gesture.cancel(); active = false
                }
            }
            return false
        }
        override fun onTouchEvent(e: MotionEvent): Boolean {
            if (!active) return super.onTouchEvent(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    gesture.update(e.rawX - startX, e.rawY - startY)
                    if (brightnessEdge && gesture.axis == ViewerEdgeGesture.Axis.VERTICAL)
                        // Each move recomputes the level from the initial value and the total
                        // offset scaled by height, so repeated moves don't compound.
                        ViewerPlaybackSettings.setBrightness(context, ViewerEdgeAdjustment.drag(initialBrightness, e.rawY - startY, height.toFloat()))
                    if (volumeEdge && gesture.axis == ViewerEdgeGesture.Axis.VERTICAL) ViewerPlaybackSettings.setVolume(
                        context, ViewerEdgeAdjustment.drag(initialVolume, e.rawY - startY, height.toFloat())
                    )
                }
                MotionEvent.ACTION_UP -> {
                    // Moving left navigates +1 and moving right navigates -1: a start at x=300
                    // with a lift at x=120 gives navigate(1). active is cleared whether or not
                    // navigation happens.
                    if (canNavigate() && gesture.axis == ViewerEdgeGesture.Axis.HORIZONTAL) navigate(if (e.rawX < startX) 1 else -1); active = false
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> { gesture.cancel(); active = false }
            }
            return true
        }
        override fun dispatchGenericMotionEvent(e: MotionEvent): Boolean {
            // Scrolls inside the excluded area go straight to the default handling.
            if (excludedBounds().contains(e.rawX.toInt(), e.rawY.toInt())) {
                return super.dispatchGenericMotionEvent(e)
            }
            if (e.action != MotionEvent.ACTION_SCROLL ||
                !e.isFromSource(InputDevice.SOURCE_CLASS_POINTER) ||
                !inside(e) && !atVolumeEdge(e)) return super.dispatchGenericMotionEvent(e)
            val v = e.getAxisValue(MotionEvent.AXIS_VSCROLL); val h = e.getAxisValue(MotionEvent.AXIS_HSCROLL)
            // Brightness takes priority over volume, and both react only when vertical scroll
            // outweighs horizontal. The level is read fresh for each wheel event.
            if (atBrightnessEdge(e) && abs(v) > abs(h)) {
                val currentBrightness = activity()?.let { ViewerPlaybackSettings.currentBrightness(it) } ?: 0.5f
                ViewerPlaybackSettings.setBrightness(context, ViewerEdgeAdjustment.wheel(currentBrightness, v))
            } else if (atVolumeEdge(e) && abs(v) > abs(h)) ViewerPlaybackSettings.setVolume(
                context, ViewerEdgeAdjustment.wheel(ViewerPlaybackSettings.volume(context), v)
                ) else {
                // Content that reports it handled the scroll gets the default dispatch result
                // instead of navigation.
                if (dispatchWheelToContent(v, h)) return super.dispatchGenericMotionEvent(e)
                // A direction of 0 means no step; the elapsed time is passed so the navigator can
                // take timing into account.
                if (canNavigate()) wheel.direction(v, h, SystemClock.elapsedRealtime()).takeIf { it != 0 }?.let(navigate)
            }
            return true
        }
    }
}
