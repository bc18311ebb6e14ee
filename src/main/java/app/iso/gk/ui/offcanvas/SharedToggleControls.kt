/*
 * Builds on/off switch rows as ComposeView widgets hosted inside classic Android view layouts. The
 * add overloads create a full row and append it to a LinearLayout. compact builds an icon-sized
 * switch, and toolbarSwitch wraps that switch in a FrameLayout that reports a fixed size until it
 * is attached. Every path goes through create, which hosts Content. Content takes colors from the
 * anchor's theme and font metrics from a TextView, holds a checked value seeded from read, and
 * sends each tap through beforeChange and change before reading read again.
 */
package app.iso.gk.ui.offcanvas

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsToggleRow
import com.google.android.material.color.MaterialColors

object SharedToggleControls {
    /**
     * Forwards to the LinearLayout overload with the parent defaulting to menu.column and a taller
     * 56 minimum height instead of 48; enabledState is never passed here, so it stays null.
     */
    fun add(
        menu: GroupedMenuUi,
        title: String,
        read: () -> Boolean,
        enabled: Boolean = true,
        beforeChange: (Boolean) -> Boolean = { true },
        minHeight: Int = 56,
        alternateTitle: String? = null,
        textReference: TextView? = null,
        parent: LinearLayout = menu.column,
        refreshVersion: State<Int>? = null,
        change: (Boolean) -> Unit,
    ) = add(parent, title, read, enabled, beforeChange, minHeight, alternateTitle, textReference, refreshVersion, change = change)

    fun add(
        parent: LinearLayout,
        title: String,
        read: () -> Boolean,
        enabled: Boolean = true,
        beforeChange: (Boolean) -> Boolean = { true },
        minHeight: Int = 48,
        alternateTitle: String? = null,
        textReference: TextView? = null,
        refreshVersion: State<Int>? = null,
        enabledState: State<Boolean>? = null,
        change: (Boolean) -> Unit,
    ) {
        val view = create(parent, title, read, enabled, beforeChange, minHeight, alternateTitle, textReference, refreshVersion, enabledState, change = change)
        // Full parent width stretches the row across the column, while the height wraps whatever
        // the composed row needs.
        parent.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * The empty title plus a non-null compactDescription makes Content draw the compact switch
     * with that text as its accessibility label; alternateTitle stays null, so no second row
     * appears.
     */
    fun compact(
        anchor: View,
        description: String,
        read: () -> Boolean,
        refreshVersion: State<Int>? = null,
        enabledState: State<Boolean>? = null,
        change: (Boolean) -> Unit,
    ): ComposeView = create(
        anchor = anchor,
        title = "",
        read = read,
        refreshVersion = refreshVersion,
        enabledState = enabledState,
        compactDescription = description,
        change = change,
    )

    fun toolbarSwitch(
        anchor: View,
        description: String,
        read: () -> Boolean,
        refreshVersion: State<Int>? = null,
        change: (Boolean) -> Unit,
    ): View {
        val view = compact(anchor, description, read, refreshVersion, change = change)
        return object : FrameLayout(anchor.context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Once attached, the normal FrameLayout pass measures the real ComposeView child;
                // before that, the fixed box is used.
                if (isAttachedToWindow) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                } else {
                    // Before attachment, measure a fixed 52x48dp box plus padding.
                    val density = resources.displayMetrics.density
                    // Rounds to the nearest pixel: at density 2.0 the width is 52*2+0.5=104.5,
                    // giving 104px, and the height is 96px; resolveSize then clamps each to the
                    // measure spec.
                    val compactTouch = (52 * density + .5f).toInt()
                    val compactHeight = (48 * density + .5f).toInt()
                    setMeasuredDimension(
                        resolveSize(compactTouch + paddingLeft + paddingRight, widthMeasureSpec),
                        resolveSize(compactHeight + paddingTop + paddingBottom, heightMeasureSpec),
                    )
                }
            }

            override fun onAttachedToWindow() {
                super.onAttachedToWindow()
                // Deferred to after the attach pass and re-checked, because the view may detach
                // before the posted block runs; forcing layout on both views drops the cached
                // pre-attach size so the real measurement replaces it.
                post {
                    if (isAttachedToWindow) {
                        view.forceLayout()
                        forceLayout()
                        requestLayout()
                    }
                }
            }
        }.apply {
            // Centering keeps the switch in the middle when the toolbar grants more than the
            // wrapped size.
            addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    private fun create(
        anchor: View,
        title: String,
        read: () -> Boolean,
        enabled: Boolean = true,
        beforeChange: (Boolean) -> Boolean = { true },
        minHeight: Int = 48,
        alternateTitle: String? = null,
        textReference: TextView? = null,
        refreshVersion: State<Int>? = null,
        enabledState: State<Boolean>? = null,
        compactDescription: String? = null,
        change: (Boolean) -> Unit,
    ): ComposeView = ComposeView(anchor.context).apply {
        id = View.generateViewId()
        // Composition is disposed on detach, so re-attaching composes again and the remembered
        // checked value is re-seeded from read().
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        setContent {
            Content(anchor, title, read, enabled, beforeChange, minHeight, alternateTitle, textReference, refreshVersion, enabledState, compactDescription, change)
        }
    }

    @Composable
    fun Content(
        anchor: View,
        title: String,
        read: () -> Boolean,
        enabled: Boolean = true,
        beforeChange: (Boolean) -> Boolean = { true },
        minHeight: Int = 48,
        alternateTitle: String? = null,
        textReference: TextView? = null,
        refreshVersion: State<Int>? = null,
        enabledState: State<Boolean>? = null,
        compactDescription: String? = null,
        change: (Boolean) -> Unit,
    ) {
        // Resolves a theme attribute against the anchor's context, so colors follow the anchor's
        // theme.
        fun color(attr: Int) = Color(MaterialColors.getColor(anchor, attr))

        // Without textReference, a 16sp TextView with default color and typeface supplies the text
        // metrics; it is kept across recompositions for the same anchor and reference.
        val text = remember(anchor, textReference) { textReference ?: TextView(anchor.context).apply { textSize = 16f } }
        val primary = color(R.attr.colorPrimary)
        val onPrimary = color(R.attr.colorOnPrimary)
        val surface = color(R.attr.colorSurfaceVariant)
        val onSurface = color(R.attr.colorOnSurfaceVariant)
        val outline = color(R.attr.colorOutline)
        val textColor = Color(text.currentTextColor)
        val density = LocalDensity.current
        // textSize is in pixels; at density 2 and font scale 1, 32px becomes 16sp.
        val fontSize = with(density) { text.textSize.toSp() }
        val fontFamily = FontFamily(text.typeface)
        val measuredStyle = TextStyle(color = textColor, fontSize = fontSize, fontFamily = fontFamily)
        val version = refreshVersion?.value
        // Reading refreshVersion.value subscribes to it, and keying on it rebuilds checked from
        // read() whenever it changes; with no refreshVersion the key is always null, so read()
        // seeds it only once.
        val checked = remember(version) { mutableStateOf(read()) }
        // A supplied enabledState overrides the plain enabled flag on every recomposition.
        val effectiveEnabled = enabledState?.value ?: enabled

        // change runs only when next differs from the current read() and beforeChange returns
        // true; checked is always re-read afterward, so a vetoed or ignored change snaps the
        // switch back to the real value.
        fun update(next: Boolean) {
            if (next != read() && beforeChange(next)) change(next)
            checked.value = read()
        }

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (alternateTitle != null) {
                // The alternate row shows the inverse state; turning it on switches the main toggle off.
                val alternateOnChange = remember(read, beforeChange, change, checked) { { next: Boolean -> if (next) update(false) } }
                // Displays the inverse of checked, so exactly one of the two rows shows as on;
                // turning this row off is ignored by its handler.
                SettingsToggleRow(
                    title = alternateTitle,
                    checked = !checked.value,
                    enabled = effectiveEnabled,
                    textStyle = measuredStyle,
                    active = primary,
                    onActive = onPrimary,
                    inactive = surface,
                    onInactive = onSurface,
                    outline = outline,
                    minHeight = minHeight.dp,
                    onChange = alternateOnChange,
                )
            }
            // With an alternate row, the main row only reacts to being turned on: with main on,
            // tapping it gives next=false, which is dropped, and the row stays on. Without one,
            // both directions reach update.
            val mainOnChange = remember(alternateTitle, read, beforeChange, change, checked) { { next: Boolean -> if (alternateTitle == null || next) update(next) } }
            SettingsToggleRow(
                title = title,
                checked = checked.value,
                enabled = effectiveEnabled,
                textStyle = measuredStyle,
                active = primary,
                onActive = onPrimary,
                inactive = surface,
                onInactive = onSurface,
                outline = outline,
                minHeight = minHeight.dp,
                accessibilityLabel = compactDescription,
                compact = compactDescription != null,
                onChange = mainOnChange,
            )
        }
    }
}
