/*
 * Base for Compose-drawn controls: subclasses supply the content and read controlEnabled, which
 * follows setEnabled through Compose state. Clicks are ignored while disabled.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

internal abstract class SharedViewerTextControl(
    context: Context,
    attrs: AttributeSet?,
) : AbstractComposeView(context, attrs) {
    /**
     * This field is null during the superclass constructor, so early setEnabled calls skip it, and
     * controlEnabled reads false.
     */
    private var available: MutableState<Boolean>? = mutableStateOf(isEnabled)

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // The composition is disposed when the view tree's lifecycle is destroyed, not on detach.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    protected val controlEnabled: Boolean get() = available?.value == true

    // Mirrors the enabled flag into Compose state so the content recomposes.
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        available?.value = enabled
    }

    override fun performClick(): Boolean = isEnabled && super.performClick()
}
