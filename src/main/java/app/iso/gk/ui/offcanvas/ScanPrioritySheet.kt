/*
 * Builds an Android ComposeView that shows the duplicate-scan priority choices and saves the
 * user's pick through DuplicateScanPriority. The composition keeps a local selected value, seeded
 * from the stored priority and refreshed by a SharedPreferences listener that stays registered
 * while the composition lives. The choices are drawn under a copied color scheme with softer
 * selection colors. With standalone set, the view adds padding and a title; otherwise it draws
 * flush inside a host layout.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.DuplicateScanPriority
import app.obvoto.shared.ScanPriorityChoices

fun scanPriorityView(
  context: Context,
  standalone: Boolean = false,
): ComposeView {
  val view =
    ComposeView(context).apply {
      // Disposing the composition when the view tree's lifecycle is destroyed lets onDispose below
      // unregister the preference listener.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }
  view.setContent {
    SharedAndroidTheme(view) {
      var selected by remember { mutableStateOf(DuplicateScanPriority.read(context)) }
      // Keep the selection in sync with changes made elsewhere to the stored priority.
      DisposableEffect(context) {
        val preferences = DuplicateScanPriority.preferences(context)
        val listener =
          SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            selected = DuplicateScanPriority.read(context)
          }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Re-reading after registering catches a change stored between the first read in remember
        // and the listener being attached.
        selected = DuplicateScanPriority.read(context)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
      }
      Column(
        modifier = Modifier.fillMaxWidth().padding(if (standalone) 16.dp else 0.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        if (standalone) {
          Text(
            "Scan priority",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge,
          )
        }
        val baseColors = MaterialTheme.colorScheme
        // Only ScanPriorityChoices, wrapped below, sees these colors; the title keeps the base
        // scheme.
        val softSelectionColors =
          baseColors.copy(
            primaryContainer = baseColors.primary.copy(alpha = 0.078431375f),
            onPrimaryContainer = baseColors.primary,
            outlineVariant = baseColors.outline.copy(alpha = 0.39215687f),
            surfaceContainerHigh = Color.Transparent,
          )
        MaterialTheme(colorScheme = softSelectionColors) {
          ScanPriorityChoices(selected) {
            // selected is not assigned here, so the shown choice changes only when the listener
            // above re-reads the stored value.
            DuplicateScanPriority.save(context, it)
          }
        }
      }
    }
  }
  return view
}
