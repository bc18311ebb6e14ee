/*
 * Routes hardware key events for one screen. Each key-down passes through dispatch, which lets the
 * key go to a focused control, moves focus into a picker grid, handles Tab, Escape or Shift+Enter,
 * drives a registered viewer, calls a caller-supplied fallback, or scrolls the nearest vertical
 * scroll container. Viewers register by tagging a view through the companion's viewer(), and
 * touched() remembers the last touched viewer so it wins over focus-based lookup. Every key whose
 * down event is handled is recorded in consumed, so its matching up event is swallowed too.
 */
package app.iso.gk.utils

import android.graphics.Rect
import android.view.KeyEvent
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_ESCAPE
import android.view.KeyEvent.KEYCODE_MOVE_END
import android.view.KeyEvent.KEYCODE_MOVE_HOME
import android.view.KeyEvent.KEYCODE_PAGE_DOWN
import android.view.KeyEvent.KEYCODE_PAGE_UP
import android.view.KeyEvent.KEYCODE_SPACE
import android.view.KeyEvent.KEYCODE_TAB
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.ui.viewer.PanelResizeHandle

/**
 * When scrollFromControls is false, arrow, page and home/end keys pressed while a clickable view
 * has focus are left to that view instead of scrolling.
 */
class KeyboardNavigation(
    private val scrollFromControls: Boolean = false,
) {
    /**
     * Left calls next with -1, and Right or Space calls it with 1. Space calls play instead when
     * play is present, and when play is absent Space is not handled here.
     */
    class Viewer(
        val next: (direction: Int) -> Unit,
        val play: (() -> Unit)? = null,
    )

    /**
     * Set by touched() and cleared on Tab. It is used only while the view is still attached and
     * shown.
     */
    private var touchedViewer: View? = null

    // Keys whose down event was handled here, so their up event is swallowed as well.
    private val consumed = mutableSetOf<Int>()

    companion object {
        fun viewer(
            root: View,
            next: (direction: Int) -> Unit,
            play: (() -> Unit)? = null,
        ) {
            // dispatch finds this tag by walking the ancestors of the focused view, or all shown
            // views under root.
            root.setTag(R.id.keyboardViewer, Viewer(next, play))
        }
    }

    fun touched(root: View, x: Int, y: Int) {
        // lastOrNull over the depth-first walk prefers the deepest or latest viewer under the
        // point. It becomes null when no viewer contains the point.
        touchedViewer =
            root.views().lastOrNull { view ->
                view.getTag(R.id.keyboardViewer) is Viewer &&
                    Rect().let { rect -> view.getGlobalVisibleRect(rect) && rect.contains(x, y) }
            }
    }

    /**
     * Returns true when the event is consumed. fallback receives the key, and a true result from
     * it means the key was handled.
     */
    fun dispatch(
        root: View,
        focus: View?,
        event: KeyEvent,
        fallback: (key: Int) -> Boolean,
        back: () -> Unit,
    ): Boolean {
        val key = event.keyCode
        // An up event is swallowed only if its down event was consumed, and removing it keeps the
        // set small. Auto-repeated downs re-add the same key harmlessly.
        if (event.action == ACTION_UP && consumed.remove(key)) return true
        // Up events, Ctrl/Alt/Meta combinations and any text editor focus pass through untouched.
        // Shift is allowed.
        if (event.action != ACTION_DOWN ||
            event.isCtrlPressed ||
            event.isAltPressed ||
            event.isMetaPressed ||
            focus is EditText ||
            focus?.onCheckIsTextEditor() == true
        ) {
            return false
        }

        val arrow = key in listOf(KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT)
        // Controls that use the arrow keys themselves keep them.
        val controlOwnsArrows =
            focus is SeekBar ||
                focus is Spinner ||
                focus is PanelResizeHandle ||
                focus.ancestors().any { it.getTag(R.id.keyboardLocalControls) == true }

        if (arrow && !controlOwnsArrows) {
            // Clickable views must be focusable before the grid search below can find them.
            root.prepareFocus()
            val focusedPicker = focus.ancestors().firstOrNull { it.getTag(R.id.keyboardPickerGrid) == true }
            // Focus inside a picker grid, but not the grid itself, returns false so the system
            // moves focus within the grid. Otherwise Down enters the focused grid, or else the
            // first shown grid.
            if (focusedPicker == null || focus == focusedPicker) {
                if (key == KEYCODE_DPAD_DOWN) {
                    val grid = focusedPicker ?: root.views().firstOrNull { it.getTag(R.id.keyboardPickerGrid) == true }
                    val target =
                        grid
                            ?.views()
                            ?.drop(1)
                            ?.firstOrNull { it.isEnabled && it.isClickable && it.isFocusable }
                    if (target?.requestFocus() == true) {
                        consumed += key
                        return true
                    }
                }
            } else {
                return false
            }
        }
        when {
            // Clearing touchedViewer lets focus decide the viewer again. Returning false leaves
            // the actual traversal to the system.
            key == KEYCODE_TAB -> {
                touchedViewer = null
                root.prepareFocus()
                return false
            }

            key == KEYCODE_ENTER && event.isShiftPressed && focus?.isLongClickable == true -> {
                // Only the first press acts, but repeats are still consumed.
                if (event.repeatCount == 0) focus.performLongClick()
                consumed += key
                return true
            }

            key == KEYCODE_ESCAPE -> {
                if (event.repeatCount == 0) back()
                consumed += key
                return true
            }
        }
        // Past this point, controls that own arrows keep every remaining key.
        if (controlOwnsArrows) return false

        // The touched viewer is tried first, then a viewer among the focus's ancestors, then the
        // first viewer anywhere under root.
        val viewer =
            touchedViewer?.takeIf { it.isAttachedToWindow && it.isShown }
                ?: focus.ancestors().firstOrNull { it.getTag(R.id.keyboardViewer) is Viewer }
                ?: root.views().firstOrNull { it.getTag(R.id.keyboardViewer) is Viewer }
        val viewerControl = viewer?.getTag(R.id.keyboardViewer) as? Viewer
        if (key in listOf(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_SPACE) &&
            !event.isShiftPressed &&
            (key != KEYCODE_SPACE || focus?.isClickable != true)
        ) {
            val handled =
                when {
                    viewerControl != null && key == KEYCODE_SPACE ->
                        if (viewerControl.play != null) {
                            if (event.repeatCount == 0) viewerControl.play.invoke()
                            true
                        } else {
                            false
                        }

                    viewerControl != null -> {
                        if (event.repeatCount == 0) {
                            viewerControl.next(if (key == KEYCODE_DPAD_LEFT) -1 else 1)
                        }
                        true
                    }

                    // With no viewer, fallback runs only on the first press. A repeat counts as
                    // handled only if the first press was consumed, so repeats of a handled key
                    // never reach the scrolling code.
                    event.repeatCount == 0 -> fallback(key)
                    else -> key in consumed
                }
            if (handled) {
                consumed += key
                return true
            }
        }

        if (key in listOf(KEYCODE_PAGE_UP, KEYCODE_PAGE_DOWN)) {
            // Unlike arrows, page keys reach fallback on every repeat.
            if (fallback(key)) {
                consumed += key
                return true
            }
        }

        if (focus?.isClickable == true && !scrollFromControls) return false

        val direction =
            when (key) {
                KEYCODE_DPAD_UP, KEYCODE_PAGE_UP, KEYCODE_MOVE_HOME -> -1
                KEYCODE_DPAD_DOWN, KEYCODE_PAGE_DOWN, KEYCODE_MOVE_END -> 1
                else -> return false
            }
        val container =
            focus.ancestors().firstOrNull { it.vertical() }
                ?: root.views().filter { it.vertical() }.maxByOrNull { it.visibleArea() }
                ?: return false

        when (key) {
            KEYCODE_MOVE_HOME, KEYCODE_MOVE_END ->
                when (container) {
                    is RecyclerView -> {
                        container.scrollToPosition(
                            if (direction < 0) {
                                0
                            } else {
                                ((container.adapter?.itemCount ?: 1) - 1).coerceAtLeast(0)
                            },
                        )
                    }

                    is ScrollView -> container.fullScroll(if (direction >= 0) View.FOCUS_DOWN else View.FOCUS_UP)
                    is NestedScrollView -> container.fullScroll(if (direction >= 0) View.FOCUS_DOWN else View.FOCUS_UP)
                }

            else -> {
                // For a 1000 px tall container, a page key scrolls 800 px and an arrow scrolls 180
                // px. The minimum of 1 px keeps very short containers moving.
                val amount = direction * (container.height * if (key == KEYCODE_PAGE_UP || key == KEYCODE_PAGE_DOWN) 0.8f else 0.18f).toInt().coerceAtLeast(1)
                when (container) {
                    is RecyclerView -> container.smoothScrollBy(0, amount)
                    is ScrollView -> container.smoothScrollBy(0, amount)
                    is NestedScrollView -> container.smoothScrollBy(0, amount)
                }
            }
        }
        consumed += key
        return true
    }

    /**
     * A RecyclerView counts only when its layout manager scrolls vertically.
     */
    private fun View.vertical(): Boolean =
        when (this) {
            is RecyclerView -> layoutManager?.canScrollVertically() == true
            is ScrollView, is NestedScrollView -> true
            else -> false
        }

    /**
     * Views with no visible on-screen part report 0, so they lose to any visible container.
     */
    private fun View.visibleArea(): Int =
        Rect().run { if (getGlobalVisibleRect(this)) width() * height() else 0 }

    /**
     * Yields the view itself first, then each parent. A null view yields nothing.
     */
    private fun View?.ancestors(): Sequence<View> = generateSequence(this) { it.parent as? View }

    // Depth-first walk over the shown views of this subtree, this view first.
    private fun View.views(): Sequence<View> =
        sequence {
            // A hidden view yields nothing, not even itself, so hidden subtrees are skipped
            // entirely.
            if (!isShown) return@sequence
            yield(this@views)
            if (this@views is ViewGroup) {
                for (index in 0 until childCount) yieldAll(getChildAt(index).views())
            }
        }

    /**
     * Makes enabled clickable views under this view focusable. It also hooks each RecyclerView
     * once, so rows attached later get the same treatment.
     */
    private fun View.prepareFocus() {
        views().filterIsInstance<RecyclerView>().forEach { recycler ->
            if (recycler.getTag(R.id.keyboardFocusRows) == true) return@forEach
            recycler.setTag(R.id.keyboardFocusRows, true)
            recycler.addOnChildAttachStateChangeListener(
                object : RecyclerView.OnChildAttachStateChangeListener {
                    override fun onChildViewAttachedToWindow(view: View) {
                        view.prepareFocus()
                        // Runs again on a later message-loop pass if the row is still attached,
                        // which covers views made clickable after attach.
                        view.post { if (view.isAttachedToWindow) view.prepareFocus() }
                    }

                    override fun onChildViewDetachedFromWindow(view: View) = Unit
                },
            )
        }
        views().filter { it.isEnabled && it.isClickable }.forEach { view ->
            if (!view.isFocusable) {
                view.isFocusable = true
                if (view.foreground == null) {
                    view.context
                        .obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
                        .also {
                            view.foreground = it.getDrawable(0)
                            // The TypedArray is recycled right after its one drawable is read.
                            it.recycle()
                        }
                }
            }
        }
    }
}
