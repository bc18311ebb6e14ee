/*
 * Builds a Material card in code with an icon, a title and optional detail and footnote lines,
 * arranged vertically or horizontally, whose colors follow a selected state. Theme colors are read
 * once at construction. select sets the stroke, background tint, title color and icon tint; in
 * selection-icon mode it also checks the card and swaps the image between a check and an unchecked
 * symbol. The constructor ends with select(false), so every card starts unselected.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.iso.gk.R
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors

/**
 * Selectable card with an icon, a title and optional detail and footnote lines.
 * When vertical, the icon sits above the centered labels; otherwise beside them.
 */
class ScanChoiceCard(
  context: Context,
  title: String,
  detail: String,
  icon: Int,
  vertical: Boolean,
  footnote: String = "",
  /** Show a checked/unchecked symbol in place of the icon. */
  private val selectionIcon: Boolean = false,
) : MaterialCardView(context) {

  /**
   * Theme colors are resolved once here, so a later theme change does not repaint an existing
   * card.
   */
  private val primary = MaterialColors.getColor(this, R.attr.colorPrimary)
  private val onSurface = MaterialColors.getColor(this, R.attr.colorOnSurface)
  private val secondary = MaterialColors.getColor(this, R.attr.colorOnSurfaceVariant)
  /**
   * The outline gets alpha 100 of 255, about 39% opacity.
   */
  private val outline = ColorUtils.setAlphaComponent(
    MaterialColors.getColor(this, R.attr.colorOutline), 100
  )
  private val image = ImageView(context).apply { setImageResource(icon) }
  private val titleView = TextView(context).apply {
    text = title
    textSize = 13f
    includeFontPadding = false
    // No title color is set here; select sets it.
    gravity = if (vertical) Gravity.CENTER else Gravity.START
  }

  init {
    radius = dp(10).toFloat()
    cardElevation = 0f
    strokeWidth = dp(1)
    if (selectionIcon) {
      // checkedIcon is cleared so the card draws no corner mark; the state shows through the
      // swapped image.
      isCheckable = true; checkedIcon = null
    }
    val content = LinearLayout(context).apply {
      orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      setPadding(dp(8), dp(10), dp(8), dp(10))
    }
    // Icon is 22dp; the vertical layout leaves a gap below it, the horizontal one a gap to its
    // right.
    content.addView(image, LinearLayout.LayoutParams(dp(22), dp(22)).also {
      it.bottomMargin = if (vertical) dp(6) else 0
      it.rightMargin = if (vertical) 0 else dp(8)
    })
    val labelStack = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = if (vertical) Gravity.CENTER else Gravity.START
    }
    labelStack.addView(titleView)
    if (detail.isNotEmpty()) {
      labelStack.addView(TextView(context).apply {
        text = detail; textSize = 10f; includeFontPadding = false
        setTextColor(secondary)
        gravity = if (vertical) Gravity.CENTER else Gravity.START
        setPadding(0, dp(4), 0, 0)
      })
    }
    if (footnote.isNotEmpty()) {
      labelStack.addView(TextView(context).apply {
        text = footnote
        textSize = 10f
        includeFontPadding = false
        setTextColor(secondary)
        setPadding(0, dp(6), 0, 0)
      })
    }
    // Horizontally the labels get width 0 and weight 1, so they fill the space left beside the
    // icon.
    content.addView(
      labelStack,
      LinearLayout.LayoutParams(
        if (vertical) LinearLayout.LayoutParams.MATCH_PARENT else 0,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        if (vertical) 0f else 1f
      )
    )
    addView(content, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ))
    // Applies the unselected colors; in selection-icon mode this also replaces the constructor's
    // icon with the unchecked symbol.
    select(false)
  }

  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

  fun select(selected: Boolean) {
    if (selectionIcon) {
      isChecked = selected
      image.setImageResource(
        if (selected) R.drawable.ic_check else R.drawable.ic_select_unchecked
      )
    }
    isSelected = selected
    strokeColor = if (selected) primary else outline
    // Selected background is the primary color at alpha 20 of 255, about 8%; unselected 0 is fully
    // transparent.
    setCardBackgroundColor(if (selected) ColorUtils.setAlphaComponent(primary, 20) else 0)
    titleView.setTextColor(if (selected) primary else onSurface)
    image.imageTintList = ColorStateList.valueOf(if (selected) primary else secondary)
  }
}
