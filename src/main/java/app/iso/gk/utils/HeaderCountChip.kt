/*
 * Builds a clickable header chip whose icon and count are drawn by an embedded ComposeView. A
 * plain ImageView and TextView that are never added to the layout hold the values the shared
 * header helpers write. update passes the number and active state through setHeaderMediaCount and
 * setHeaderFilterActive, which set the count text, its color and the chip's own visibility. It
 * then copies that text and color into Compose state, which redraws the content. The update call
 * in init leaves the chip GONE, because a count of zero hides it.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.obvoto.shared.controls.CountFilterContent

/**
 * Compact header action showing an icon and a count.
 */
class HeaderCountChip(
    context: Context,
    iconResource: Int,
    private val label: String,
) : LinearLayout(context) {

    /**
     * Held so setHeaderFilterActive has an ImageView to tint and to resolve theme colors from; it
     * is never shown.
     */
    private val icon = ImageView(context)
    /**
     * Also never attached: its 12sp size and typeface feed the Compose text style, and update
     * reads its text and color back.
     */
    private val count = TextView(context).apply {
        textSize = 12f
    }
    private var formatted by mutableStateOf("")
    /**
     * VISIBLE shows the count, INVISIBLE keeps its space but draws it at alpha 0, and GONE makes
     * CountFilterContent leave the text out.
     */
    private var countDisplayVisibility by mutableIntStateOf(VISIBLE)
    /**
     * ARGB color int; 0 is transparent until update copies in the count's text color.
     */
    private var tint by mutableIntStateOf(0)

    fun setCountVisibility(visibility: Int) {
        countDisplayVisibility = visibility
    }
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        isBaselineAligned = false
        setPadding(dp(4), 0, dp(4), 0)
        val typedValue = TypedValue()
        context.theme.resolveAttribute(
            android.R.attr.selectableItemBackgroundBorderless,
            typedValue,
            true,
        )
        setBackgroundResource(typedValue.resourceId)
        // Compose inside chip height: measure natural width only (no forced height).
        val composeIcon = ComposeView(context).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            setContent {
                val density = LocalDensity.current
                // textSize reads back in pixels, so toSp turns it back into sp; for example, 12sp
                // at density 3 and font scale 1 is 36px and converts back to 12sp.
                val textStyle = TextStyle(
                    color = Color(tint),
                    fontSize = with(density) { count.textSize.toSp() },
                    fontFamily = FontFamily(count.typeface),
                )
                // Inner semantics are cleared so that accessibility services announce the chip's
                // contentDescription rather than the inner text and icon.
                CountFilterContent(
                    text = formatted,
                    style = textStyle,
                    modifier = Modifier.clearAndSetSemantics { },
                    showText = countDisplayVisibility != GONE,
                    textModifier = Modifier.alpha(
                        if (countDisplayVisibility == View.VISIBLE) 1f else 0f,
                    ),
                ) { iconModifier ->
                    Icon(
                        painter = painterResource(iconResource),
                        contentDescription = null,
                        modifier = iconModifier,
                        tint = Color(tint),
                    )
                }
            }
        }
        addView(
            composeIcon,
            LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        // The chip fills the header's height; if a parent adds the chip with explicit params,
        // those replace these.
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ).apply {
            marginStart = dp(6)
        }
        // Runs once to set state and contentDescription; with number 0 the chip starts GONE.
        update(number = 0, active = false)
    }

    /**
     * Truncates toward zero: at density 2.75, dp(6) is 16.5 and becomes 16.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Order matters: the text and color are read from count only after both helpers have written
     * them, so Compose never gets the previous values. For label "Photos" and 1234 in a US locale,
     * the description is "Photos: 1,234. Filter files".
     */
    fun update(number: Int, active: Boolean) {
        setHeaderMediaCount(this, this.count, number)
        isSelected = active
        setHeaderFilterActive(icon, this.count, active)
        formatted = this.count.text.toString()
        tint = this.count.currentTextColor
        contentDescription = "$label: $formatted. Filter files"
    }
}
