/*
 * Shows a Compose screen with two switches for the `TransferAutomation` flags, read with `false`
 * and `true`, styled with the host theme's colours and text. `refreshVersion` is read inside
 * `setContent`, so bumping it recomposes, and the `remember(version)` blocks then re-read both
 * flags from storage. `refresh()` is called from three places: the "Settings" listener,
 * `onResume`, and the toggle callback after a write. The listener is attached only between
 * `onResume` and `onPause`.
 */
package app.iso.gk.ui.offcanvas

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.utils.TransferAutomation
import app.obvoto.shared.screens.AutoDuplicateScanContent
import com.google.android.material.color.MaterialColors
import com.google.android.material.materialswitch.MaterialSwitch

class AutoDuplicateScanPage : Fragment() {
    /**
     * Its value has no meaning of its own; only a change matters, because each change invalidates
     * the composition that reads it.
     */
    private val refreshVersion = mutableIntStateOf(0)
    /**
     * Any key change in "Settings" triggers a refresh, including keys unrelated to this screen.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refresh() }

    private fun refresh() { refreshVersion.intValue += 1 }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // These views are never added to a layout; they exist only so their theme-resolved text
        // colour, size and typeface can be copied into Compose `TextStyle`s.
        val titleStyleHost = TextView(context)
        val summaryStyleHost = MaterialSwitch(context)
        return ComposeView(context).apply {
            tag = "shared.auto.duplicate.scan"
            // Disposes the composition with the view tree's lifecycle, which here is the
            // fragment's view rather than the fragment itself.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            // The theme attributes are resolved once, when the view is created, so a theme change
            // needs a new view to take effect.
            val colors = lightColorScheme(primary = attrColor(R.attr.colorPrimary), onPrimary = attrColor(R.attr.colorOnPrimary),
                surfaceVariant = attrColor(R.attr.colorSurfaceVariant), onSurfaceVariant = attrColor(R.attr.colorOnSurfaceVariant),
                outline = attrColor(R.attr.colorOutline))
            setContent {
                val version = refreshVersion.intValue
                val density = LocalDensity.current
                MaterialTheme(colorScheme = colors) {
                    // Both values are cached per version, for example recomputed when the version
                    // goes from 3 to 4, and otherwise kept across recompositions.
                    val current = remember(version) { TransferAutomation.enabled(context, false) }
                    val conflicts = remember(version) { TransferAutomation.enabled(context, true) }
                    AutoDuplicateScanContent(
                        current,
                        conflicts,
                        { copyOnConflict, enabled ->
                            if (TransferAutomation.enabled(context, copyOnConflict) != enabled) {
                                TransferAutomation.setEnabled(context, copyOnConflict, enabled)
                                refresh()
                            }
                        },
                        Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                        titleStyleHost.textStyleOf(density),
                        summaryStyleHost.textStyleOf(density)
                    )
                }
            }
        }
    }

    /**
     * Resolves the attribute against this view's context theme.
     */
    private fun View.attrColor(attr: Int) = Color(MaterialColors.getColor(this, attr))

    /**
     * `textSize` is in pixels, and `toSp` divides it by density and font scale; for example 28px
     * at density 2 and font scale 1 gives 14.sp.
     */
    private fun TextView.textStyleOf(density: Density) = TextStyle(
        color = Color(currentTextColor),
        fontSize = with(density) { textSize.toSp() },
        fontFamily = FontFamily(typeface)
    )

    /**
     * The extra `refresh()` picks up changes made while the listener was detached during pause.
     */
    override fun onResume() { super.onResume(); requireContext().getSharedPreferences("Settings", android.content.Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener); refresh() }
    override fun onPause() { requireContext().getSharedPreferences("Settings", android.content.Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener); super.onPause() }
}
