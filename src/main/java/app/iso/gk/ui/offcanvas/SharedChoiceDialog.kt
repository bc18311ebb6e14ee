/*
 * Builds a Material alert dialog that lists the labels as a Compose radio group inside a scroll
 * view and reports the chosen index. `show` simply builds the dialog with `create` and shows it.
 * `create` first walks the context's wrapper chain to find the hosting `ComponentActivity` and
 * hands its lifecycle and saved-state owners to the `ComposeView` so composition can run inside
 * the dialog window. The rows copy their styling from an unattached platform `RadioButton`. A tap
 * updates the local selection, calls `onSelect`, then dismisses the dialog.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.widget.RadioButton
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsRadioGroup
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal object SharedChoiceDialog {
  fun show(
    context: Context,
    title: String,
    labels: List<String>,
    selected: Int,
    neutralLabel: String? = null,
    onNeutral: (() -> Unit)? = null,
    onSelect: (Int) -> Unit,
  ) {
    create(context, title, labels, selected, neutralLabel, onNeutral, onSelect).show()
  }

  fun create(
    context: Context,
    title: String,
    labels: List<String>,
    selected: Int,
    neutralLabel: String? = null,
    onNeutral: (() -> Unit)? = null,
    onSelect: (Int) -> Unit,
  ): AlertDialog {
    // Unwrap context wrappers until the hosting activity is found.
    val owner = generateSequence(context) { current ->
      (current as? ContextWrapper)?.baseContext?.takeIf { base -> base !== current }
    }.filterIsInstance<ComponentActivity>().firstOrNull()
    // Throws `IllegalArgumentException` when no `ComponentActivity` is in the chain, for example
    // when given the application context.
    requireNotNull(owner) {
      "Shared choices require an activity lifecycle"
    }
    // This button is never added to a view; it is only read for the themed text color, text size,
    // typeface and button tint, so the Compose rows match native radio buttons.
    val materialTemplate = RadioButton(context)
    // The selection is held in Compose state so the group recomposes with the new choice; it
    // starts from the caller's `selected` index.
    val selectedState = mutableIntStateOf(selected)
    // The `onSelect` lambda captures `dialog` before the builder assigns it. The lambda only runs
    // on a tap, by which point the dialog has been assigned.
    lateinit var dialog: AlertDialog
    val composeView = ComposeView(context).apply {
      id = View.generateViewId()
      // The dialog window's view tree has no lifecycle owner of its own, so `ComposeView` would
      // fail on attach without these activity owners.
      setViewTreeLifecycleOwner(owner)
      setViewTreeSavedStateRegistryOwner(owner)
      // The composition is disposed when the dialog window detaches the view.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
      setContent {
        // The active color is the tint for the enabled and checked state, falling back to
        // `colorPrimary` twice: when that state has no entry and when there is no tint list. The
        // outline uses the tint's default color, or the text color when there is no tint.
        SettingsRadioGroup(
          labels = labels,
          selected = selectedState.intValue,
          onSelect = { index ->
            selectedState.intValue = index
            onSelect(index)
            dialog.dismiss()
          },
          style = TextStyle(
            color = Color(materialTemplate.currentTextColor),
            fontSize = with(LocalDensity.current) { materialTemplate.textSize.toSp() },
            fontFamily = FontFamily(materialTemplate.typeface),
          ),
          active = Color(
            materialTemplate.buttonTintList?.getColorForState(
              intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked),
              MaterialColors.getColor(this@apply, R.attr.colorPrimary),
            ) ?: MaterialColors.getColor(this@apply, R.attr.colorPrimary),
          ),
          outline = Color(
            materialTemplate.buttonTintList?.defaultColor
              ?: materialTemplate.currentTextColor,
          ),
        )
      }
    }
    // Wrapping in a `ScrollView` lets a long label list scroll within the dialog's height.
    val scroll = ScrollView(context).apply {
      addView(composeView)
    }
    // The cancel button has no listener, so it only dismisses the dialog and `onSelect` is not
    // called.
    dialog = MaterialAlertDialogBuilder(context)
      .setTitle(title)
      .setView(scroll)
      .setNegativeButton(android.R.string.cancel, null)
      .apply {
        // The neutral button appears only when both a label and a callback are given; either one
        // alone adds nothing.
        if (neutralLabel != null && onNeutral != null) {
          setNeutralButton(neutralLabel) { _, _ -> onNeutral() }
        }
      }
      .create()
    // Returned unshown, so callers can adjust the dialog before calling `show`.
    return dialog
  }
}
