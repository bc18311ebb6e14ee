package app.iso.gk.ui.custom

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView

/** Wraps this view in a row with minus and plus column controls. */
fun View.showPickerColumnControls(onStep: (Int) -> Unit) {
  val tag = "picker.column.controls"
  // No-op when the view has no ViewGroup parent.
  val parent = parent as? ViewGroup ?: return
  if (parent.tag == tag) return // already wrapped; only one row
  val i = parent.indexOfChild(this)
  // The view's own params are kept so the row takes its slot with the same params.
  val params = layoutParams
  parent.removeView(this)
  val row = LinearLayout(context).apply {
    this.tag = tag
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    addView(this@showPickerColumnControls, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT))
  }
  // 40dp square touch targets for each step control.
  val size = (40 * resources.displayMetrics.density).toInt()
  listOf("−" to -1, "+" to 1).forEach { (glyph, delta) ->
    row.addView(AppCompatTextView(context).apply {
      text = glyph
      textSize = 24f
      gravity = Gravity.CENTER
      contentDescription = if (delta < 0) {
        "Fewer columns; Line after one column"
      } else {
        "More columns"
      }
      isFocusable = true
      val ripple = TypedValue()
      context.theme.resolveAttribute(
        android.R.attr.selectableItemBackgroundBorderless, ripple, true
      )
      setBackgroundResource(ripple.resourceId)
      setOnClickListener { onStep(delta) }
    }, LinearLayout.LayoutParams(size, size))
  }
  // Same params object, with width forced to wrap so the row sizes to the view plus both controls.
  params.width = LinearLayout.LayoutParams.WRAP_CONTENT
  parent.addView(row, i, params)
}
