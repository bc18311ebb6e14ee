/*
 * Wraps a Compose SettingsActionRow in a FrameLayout so it can be used as an ordinary Android
 * view. Title, detail and divider colors and font metrics come from unattached probe TextViews and
 * theme attributes, read once at construction. Detail text and enabled state live in Compose
 * state, so the detail property and setEnabled recompose the row in place. Taps in the row are
 * routed to performClick, which checks isEnabled before running the action.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsActionRow
import com.google.android.material.color.MaterialColors

/** Android wrapper around the shared [SettingsActionRow]. */
class SharedSettingsRow(
    context: Context,
    val title: String,
    detail: String?,
    destructive: Boolean,
    chevron: Boolean,
    private val action: () -> Unit,
) : FrameLayout(context) {
    /**
     * Compose state read inside setContent; writing either value recomposes the row.
     */
    private val detailState = mutableStateOf(detail)
    private val enabledState = mutableStateOf(true)

    init {
        val titleProbe = TextView(context).apply { textSize = 16f }
        val detailProbe = TextView(context).apply { textSize = 12f }
        // Destructive rows take the theme's error color for the title; other rows keep the default
        // text color.
        val titleColor = if (destructive) colorOf(R.attr.colorError) else Color(titleProbe.currentTextColor)
        val detailColor = colorOf(android.R.attr.textColorSecondary)
        val compose = ComposeView(context).apply {
            id = View.generateViewId()
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                val titleStyle = TextStyle(color = titleColor, fontSize = with(density) { titleProbe.textSize.toSp() }, fontFamily = FontFamily(titleProbe.typeface))
                val detailStyle = TextStyle(color = detailColor, fontSize = with(density) { detailProbe.textSize.toSp() }, fontFamily = FontFamily(detailProbe.typeface))
                // onClick goes through the view's performClick, so click listeners, accessibility
                // events and the enabled check also apply to Compose taps.
                SettingsActionRow(
                    title = title,
                    detail = detailState.value,
                    titleStyle = titleStyle,
                    detailStyle = detailStyle,
                    chevronColor = Color(titleProbe.currentTextColor),
                    dividerColor = detailColor.copy(alpha = 0.12f),
                    enabled = enabledState.value,
                    chevron = chevron,
                    onClick = { this@SharedSettingsRow.performClick() },
                )
            }
        }
        addView(compose, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    var detail: String?
        get() = detailState.value
        set(value) { detailState.value = value }

    /**
     * When disabled, returns false without notifying listeners or calling action; otherwise super
     * handles listeners and accessibility before action runs.
     */
    override fun performClick(): Boolean {
        if (!isEnabled) return false
        super.performClick()
        action()
        return true
    }

    /**
     * Mirrors the view's enabled flag into Compose state, since the row reads enabledState rather
     * than isEnabled.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        enabledState.value = enabled
    }

    private fun colorOf(attr: Int) = Color(MaterialColors.getColor(this, attr))
}
