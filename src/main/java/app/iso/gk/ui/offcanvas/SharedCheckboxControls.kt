/*
 * Builds a Compose checkbox row in a ComposeView, appends it full width to parent and returns it.
 * Colors come from the parent's theme once, when add is called. The text style is copied from
 * textReference, which by default is a new CheckBox. The checked state is taken from read, taken
 * again whenever refreshVersion changes, and set from read after each toggle.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsCheckboxRow
import com.google.android.material.color.MaterialColors

object SharedCheckboxControls {
    /**
     * Any State can serve as refreshVersion; its value is only used as a remember key.
     */
    fun add(parent: LinearLayout, title: String, read: () -> Boolean, enabled: Boolean = true, textReference: TextView = CheckBox(parent.context), refreshVersion: State<*>? = null, change: (Boolean) -> Unit): ComposeView {
        val primary = MaterialColors.getColor(parent, R.attr.colorPrimary).let(::Color)
        val onPrimary = MaterialColors.getColor(parent, R.attr.colorOnPrimary).let(::Color)
        val onSurface = MaterialColors.getColor(parent, R.attr.colorOnSurfaceVariant).let(::Color)
        return ComposeView(parent.context).apply {
            id = View.generateViewId(); setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                // Re-reads the checked value whenever the refresh version changes.
                val reloadKey = refreshVersion?.value
                // When refreshVersion is null the key stays null, so read runs only on first
                // composition.
                val checked = remember(reloadKey) { mutableStateOf(read()) }
                SettingsCheckboxRow(title, checked.value, enabled, TextStyle(Color(textReference.currentTextColor), LocalDensity.current.run { textReference.textSize.toSp() }, fontFamily = FontFamily(textReference.typeface)), primary, onPrimary, onSurface) { value ->
                    if (enabled && value != read()) change(value)
                    // Set from read rather than value, so a refused change leaves the box showing
                    // the stored state.
                    checked.value = read()
                }
            }
            // Added inside apply, so the view is already attached to parent when it is returned.
            parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}
