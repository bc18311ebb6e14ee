/*
 * Hosts a Compose selection badge inside a FrameLayout. Its checked and enabled flags live in
 * Compose state, so setting isChecked or setEnabled recomposes the badge. Taps on the badge go to
 * the view's performClick, which runs click listeners only while enabled.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import app.iso.gk.R
import app.obvoto.shared.controls.SelectionBadge
import com.google.android.material.color.MaterialColors

internal class SharedViewerSelectionButton(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {
    private val checked = mutableStateOf(false)
    /**
     * This field is null while the superclass constructor runs, so the safe calls skip any
     * setEnabled made before this initializer copies isEnabled.
     */
    private var available: MutableState<Boolean>? = mutableStateOf(isEnabled)

    var isChecked: Boolean
        get() = checked.value
        set(value) { checked.value = value }

    init {
        // The frame stays out of accessibility, and the badge supplies its own label that depends
        // on the checked state.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        val accent = Color(MaterialColors.getColor(this, R.attr.colorPrimary))
        addView(ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // The value the badge asks for is discarded. checked changes only when a caller
                // sets isChecked.
                SelectionBadge(
                    checked = checked.value,
                    primary = accent,
                    modifier = Modifier.fillMaxSize(),
                    label = if (checked.value) "Deselect current media" else "Select current media",
                    onCheckedChange = remember { { _ -> performClick() } },
                    enabled = available?.value == true,
                    uncheckedFill = colorResource(R.color.media_selection_scrim),
                )
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    // Mirrors the enabled flag into Compose state so the badge recomposes.
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        available?.value = enabled
    }

    /**
     * A disabled view returns false without running click listeners.
     */
    override fun performClick(): Boolean = isEnabled && super.performClick()
}
