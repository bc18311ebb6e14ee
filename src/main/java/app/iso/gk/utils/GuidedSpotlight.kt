/*
 * Dims the whole activity window, cuts a rounded highlight around each step's target view, and
 * floats a Compose tutorial card above, below or centered on that highlight. show validates the
 * activity and lifecycle, records one Guide per activity, attaches it to the decor view and the
 * owner's lifecycle, then calls present. Advancing changes a Compose-observed index, which
 * recomposes the card, and present posts positionCard to recompute the hole and card margins and
 * invalidate so onDraw repaints the shade. finish is the single exit: back, dismiss, pause,
 * destroy and the last advance all end there.
 */
package app.iso.gk.utils

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.controls.SpotlightTutorialCard
import com.google.android.material.color.MaterialColors
import java.util.WeakHashMap

/**
 * Small modal tutorial overlay that dims the activity and highlights each step's target view.
 * With allowTargetTouch the highlighted hole passes touches through to the target.
 */
object GuidedSpotlight {
  /**
   * Weak keys let a destroyed activity be collected; an entry also blocks a second guide on the
   * same activity until finish removes it.
   */
  private val active = WeakHashMap<Activity, Guide>()

  data class Step(val title: String, val message: String, val target: View?)

  fun show(
    activity: Activity,
    owner: LifecycleOwner,
    steps: List<Step>,
    allowTargetTouch: Boolean = false,
    actionLabel: String = "Show me",
    action: (() -> Unit)? = null,
    onDismiss: () -> Unit = {},
  ): Boolean {
    // Returning false tells the caller nothing was shown: empty steps, a finishing or destroyed
    // activity, a guide already present, or an owner below RESUMED.
    if (steps.isEmpty() || activity.isFinishing || activity.isDestroyed || active.containsKey(activity) ||
      !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return false
    val host = activity.window.decorView as? ViewGroup ?: return false
    val overlay = Guide(activity, owner, host, steps, allowTargetTouch, actionLabel, action, onDismiss)
    active[activity] = overlay
    host.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    // The owner is already RESUMED here; only onPause and onDestroy are overridden, so only those
    // events act on the guide.
    owner.lifecycle.addObserver(overlay)
    overlay.present()
    return true
  }

  /**
   * Does nothing when the activity has no active guide.
   */
  fun dismiss(activity: Activity) { active[activity]?.finish() }

  private class Guide(
    val activity: Activity,
    val owner: LifecycleOwner,
    val host: ViewGroup,
    val steps: List<Step>,
    val passTouch: Boolean,
    val actionLabel: String,
    val action: (() -> Unit)?,
    val completed: () -> Unit,
  ) : FrameLayout(activity), DefaultLifecycleObserver {
    /**
     * Read inside setContent, so incrementing it in advance recomposes the card with the next
     * step.
     */
    private var index by mutableIntStateOf(0)
    /**
     * Set once by finish; it stops repeated finishes, late posted work and further layout passes.
     */
    private var ended = false
    /**
     * Decided on ACTION_DOWN and kept for the whole gesture, until UP or CANCEL.
     */
    private var forwarding = false
    private val accent = MaterialColors.getColor(host, R.attr.colorPrimary)
    private val hole = RectF()
    private val shadePath = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val card = ComposeView(activity).apply {
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
      elevation = dp(8).toFloat()
      setContent {
        SharedAndroidTheme(this) {
          val step = steps[index]
          SpotlightTutorialCard(
            step = index,
            stepCount = steps.size,
            title = step.title,
            message = step.message,
            actionLabel = if (index < steps.lastIndex) "Next" else if (action != null) actionLabel else "Got it",
            onDismiss = ::finish,
            onAdvance = ::advance,
          )
        }
      }
    }
    private val relayout = ViewTreeObserver.OnGlobalLayoutListener { positionCard() }

    init {
      // A ViewGroup skips onDraw unless this is cleared, and the shade is drawn there; being
      // clickable keeps touches from falling through to views underneath.
      setWillNotDraw(false)
      isClickable = true
      isFocusableInTouchMode = true
      addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
      setOnKeyListener { _, key, event ->
        if (key == KeyEvent.KEYCODE_BACK) { if (event.action == KeyEvent.ACTION_UP) finish(); true } else false
      }
      viewTreeObserver.addOnGlobalLayoutListener(relayout)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun advance() {
      if (ended) return
      if (index < steps.lastIndex) { index++; present() }
      else { finish(); action?.invoke() }
    }

    fun present() {
      val step = steps[index]
      // Posting waits for the pending layout so the overlay's size and the target's position are
      // known.
      post {
        if (ended) return@post
        positionCard()
        requestFocus()
        announceForAccessibility("${step.title}. ${step.message}")
      }
    }

    private fun positionCard() {
      // Before the first layout the size is zero; the global layout listener calls this again once
      // it is measured.
      if (width == 0 || height == 0 || ended) return
      val location = IntArray(2); getLocationOnScreen(location)
      val visible = Rect(); activity.window.decorView.getWindowVisibleDisplayFrame(visible)
      // Keeps the card inside the visible frame. At density 2 with the overlay at screen y 0 and a
      // visible top of 80, top = max(80, 24) = 80.
      val top = (visible.top - location[1]).coerceAtLeast(dp(12))
      val bottom = (visible.bottom - location[1]).coerceAtMost(height - dp(12))
      hole.setEmpty()
      steps[index].target?.takeIf { it.isShown }?.let { target ->
        val rect = Rect()
        if (target.getGlobalVisibleRect(rect)) {
          // The rect is in window coordinates, so it is shifted by the overlay's place in the window.
          val inWindow = IntArray(2); getLocationInWindow(inWindow)
          rect.offset(-inWindow[0], -inWindow[1])
          // A negative inset grows the hole by 3dp on each side.
          hole.set(rect); hole.inset(-dp(3).toFloat(), -dp(3).toFloat())
        }
      }
      val availableWidth = (width - dp(24)).coerceAtLeast(1)
      val cardWidth = availableWidth.coerceAtMost(dp(420))
      // Never below 100dp, even when the visible space is smaller.
      val maxCardHeight = (bottom - top - dp(24)).coerceAtLeast(dp(100))
      card.measure(
        MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(maxCardHeight, MeasureSpec.AT_MOST),
      )
      // Prefer placing the card above the hole, then below it, otherwise center it vertically.
      val desired = when {
        hole.isEmpty -> (bottom - top - card.measuredHeight) / 2 + top
        // Example at density 2 with top 80 and bottom 1800: hole top 300, card height 400, so
        // 300-400-40 = -140 is below 80 and this branch fails. With hole bottom 400, 400+400+40 =
        // 840 fits, so the card is placed at y 440.
        hole.top - card.measuredHeight - dp(20) >= top -> hole.top.toInt() - card.measuredHeight - dp(20)
        hole.bottom + card.measuredHeight + dp(20) <= bottom -> hole.bottom.toInt() + dp(20)
        else -> (bottom - top - card.measuredHeight) / 2 + top
      }
      val p = card.layoutParams as LayoutParams
      val x = (width - cardWidth) / 2
      // Centering a card taller than the space would give a y above top.
      val y = desired.coerceAtLeast(top)
      // Assigning layoutParams requests layout, which fires the global layout listener again, so
      // it is only reassigned when a value changed.
      if (p.width != cardWidth || p.height != card.measuredHeight || p.leftMargin != x || p.topMargin != y) {
        p.width = cardWidth; p.height = card.measuredHeight; p.leftMargin = x; p.topMargin = y; card.layoutParams = p
      }
      invalidate()
    }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      shadePath.rewind()
      // With even-odd filling, the round rect inside the full rect is left unpainted, leaving the
      // hole clear.
      shadePath.fillType = Path.FillType.EVEN_ODD
      shadePath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
      if (!hole.isEmpty) shadePath.addRoundRect(hole, dp(12).toFloat(), dp(12).toFloat(), Path.Direction.CW)
      paint.style = Paint.Style.FILL
      paint.color = 0xAA000000.toInt()
      canvas.drawPath(shadePath, paint)
      if (!hole.isEmpty) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2).toFloat()
        paint.color = accent
        canvas.drawRoundRect(hole, dp(12).toFloat(), dp(12).toFloat(), paint)
      }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
      if (event.actionMasked == MotionEvent.ACTION_DOWN) {
        val cardRect = Rect(card.left, card.top, card.right, card.bottom)
        // Forwarding starts only when touch passing is enabled and the press lands in the hole but
        // not on the card.
        forwarding = passTouch && hole.contains(event.x, event.y) && !cardRect.contains(event.x.toInt(), event.y.toInt())
      }
      if (forwarding) {
        steps[index].target?.let { target ->
          val overlayLoc = IntArray(2); val targetLoc = IntArray(2)
          getLocationOnScreen(overlayLoc); target.getLocationOnScreen(targetLoc)
          val translated = MotionEvent.obtain(event)
          // This moves overlay-local coordinates into the target's own space. With the overlay at
          // (0,0), the target at (100,500) and a touch at (120,520), the target receives (20,20).
          translated.offsetLocation((overlayLoc[0] - targetLoc[0]).toFloat(), (overlayLoc[1] - targetLoc[1]).toFloat())
          target.dispatchTouchEvent(translated)
          translated.recycle()
        }
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) forwarding = false
        // Forwarded events are consumed, so the overlay's card never sees them.
        return true
      }
      return super.dispatchTouchEvent(event)
    }

    fun finish() {
      if (ended) return
      // Set before any teardown, so a re-entrant call returns immediately.
      ended = true
      viewTreeObserver.removeOnGlobalLayoutListener(relayout)
      owner.lifecycle.removeObserver(this)
      host.removeView(this)
      active.remove(activity)
      // Runs last, after the map entry is gone, so the callback can show a new guide on the same
      // activity.
      completed()
    }

    /**
     * Pausing ends the tutorial outright; it does not resume later.
     */
    override fun onPause(owner: LifecycleOwner) = finish()
    override fun onDestroy(owner: LifecycleOwner) = finish()
  }
}
