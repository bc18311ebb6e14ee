/*
 * A glyph handle that turns touch drags and D-pad presses into pixel deltas for onDrag, along the
 * y axis when vertical and the x axis otherwise. Touch tracking uses raw screen coordinates. lastX
 * holds the previous position on the drag axis, while downX, downY and moved decide whether a
 * gesture is a drag or a tap. onDragStateChanged gets true on every down and false on every up or
 * cancel.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.appcompat.widget.AppCompatTextView
import app.iso.gk.R
import com.google.android.material.color.MaterialColors
import kotlin.math.hypot

class PanelResizeHandle(
    context: Context,
    private val vertical: Boolean = false,
    private val onDragStateChanged: (Boolean) -> Unit = {},
    private val onDrag: (Float) -> Unit,
) : AppCompatTextView(context) {

    private var lastX = 0f
    private var downX = 0f
    private var downY = 0f
    private var moved = false

    init {
        text = if (vertical) "\u22EF" else "\u22EE"
        textSize = 28f
        gravity = Gravity.CENTER
        setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
        setBackgroundColor(MaterialColors.getColor(this, R.attr.colorSurfaceContainerHighest))
        contentDescription = "Drag to resize panel"
        isFocusable = true
        // The listener returns true for every event, so the handle consumes the whole gesture.
        setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    moved = false
                    onDragStateChanged(true)
                    lastX = if (vertical) event.rawY else event.rawX
                    // Stops ancestors from intercepting the gesture while the finger is down. This
                    // is released on up or cancel.
                    parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val distance = hypot(event.rawX - downX, event.rawY - downY)
                    // Slop is measured as straight-line distance from the down point in both axes,
                    // even for a one-axis handle. For example, 15 px in x and 20 px in y gives 25,
                    // which exceeds a slop of 24. Once set, moved stays true for the rest of the
                    // gesture.
                    if (distance > ViewConfiguration.get(context).scaledTouchSlop) moved = true
                    val current = if (vertical) event.rawY else event.rawX
                    val dx = current - lastX
                    lastX = current
                    // If a click listener is set, deltas are sent only after the slop is passed.
                    // Because lastX keeps advancing, movement made before that point is never
                    // delivered.
                    if (moved || !hasOnClickListeners()) onDrag(dx)
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // The up event's last stretch of movement is delivered only for drags.
                    if (event.actionMasked == MotionEvent.ACTION_UP && moved) {
                        val current = if (vertical) event.rawY else event.rawX
                        val dx = current - lastX
                        lastX = current
                        if (dx != 0f) onDrag(dx)
                    }
                    onDragStateChanged(false)
                    parent.requestDisallowInterceptTouchEvent(false)
                    // A gesture that never passed slop becomes a click. A cancel never clicks.
                    if (event.actionMasked == MotionEvent.ACTION_UP && !moved) performClick()
                }
            }
            true
        }
        setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // The branch conditions are expressions, so which key codes match depends on
            // orientation.
            when (keyCode) {
                if (vertical) KeyEvent.KEYCODE_DPAD_UP else KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Each press moves 16 dp converted to pixels, negative toward up or left. At
                    // density 2.0 this gives -32 px.
                    onDrag(-16f * resources.displayMetrics.density)
                    true
                }
                if (vertical) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    onDrag(16f * resources.displayMetrics.density)
                    true
                }
                else -> false
            }
        }
    }
}
