package app.iso.gk.ui

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.iso.gk.R
import app.obvoto.shared.controls.NameEntryField
import com.google.android.material.color.MaterialColors

/**
 * A shared name entry: the Compose Material3 field hosted in its own
 * [ComposeView], tied to the lifecycle and saved state of the activity
 * found behind the given context.
 */
class SharedNameEntry(
  context: Context,
  initial: String,
  label: String,
  fullFileName: Boolean,
  modifier: Modifier = Modifier,
  keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
  accessibilityLabel: String? = null,
) {
  /** Initial selection, excluding the file extension when [fullFileName] is set. */
  private val end: Int = if (fullFileName && initial.lastIndexOf('.') > 0) initial.lastIndexOf('.') else initial.length
  /**
   * For "photo.jpg" with fullFileName, the selection is 0..5 ("photo"). For ".hidden" the dot is
   * at 0, so all 7 characters are selected.
   */
  var value by mutableStateOf(TextFieldValue(initial, TextRange(0, end)))
  var error by mutableStateOf<String?>(null)

  /** Set by [focusOnShow]; asks the field to take focus and raise the keyboard. */
  private var focusAndShowKeyboard by mutableStateOf(false)

  /** Paint source only - never used for input. */
  private val reference: EditText = EditText(context)

  val view: ComposeView
  init {
    var activity: ComponentActivity? = null
    var contextCursor: Context? = context
    // Walks the wrapper chain and keeps the first ComponentActivity found.
    while (contextCursor != null && activity == null) {
      if (contextCursor is ComponentActivity) activity = contextCursor
      val baseContext = (contextCursor as? ContextWrapper)?.baseContext
      // Stops at the end of the wrapper chain, and also when a wrapper returns itself as its base,
      // which would otherwise loop forever.
      contextCursor = if (baseContext != null && baseContext != contextCursor) baseContext else null
    }
    // Throws IllegalArgumentException when no ComponentActivity is behind the context.
    val host = requireNotNull(activity) { "Name entry requires an activity lifecycle" }
    view = ComposeView(context).apply {
      id = View.generateViewId()
      // ComposeView refuses to compose without lifecycle and saved-state owners in its view tree,
      // so they are set before it is attached.
      setViewTreeLifecycleOwner(host)
      setViewTreeSavedStateRegistryOwner(host)
      // The composition is recreated on reattach; value and error live in this object, so they
      // survive.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
      setContent {
        val density = LocalDensity.current
        // Theme from the reference EditText's resolved colours, as an M3 ColorScheme.
        val foreground = Color(reference.currentTextColor)
        val colors = lightColorScheme(
          primary = Color(MaterialColors.getColor(this@apply, R.attr.colorPrimary)),
          onSurface = foreground,
          onSurfaceVariant = Color(reference.currentHintTextColor),
        )
        val textStyle = TextStyle(
          color = foreground,
          fontSize = with(density) { reference.textSize.toSp() },
          fontFamily = FontFamily(reference.typeface),
        )
        val onValueChange = remember(this@SharedNameEntry) {
          { next: TextFieldValue ->
            if (next.text != value.text) error = null
            value = next
          }
        }
        MaterialTheme(colorScheme = colors) {
          NameEntryField(
            value = value,
            onValue = onValueChange,
            label = label, modifier = modifier, error = error,
            false,
            style = textStyle,
            keyboardOptions = keyboardOptions,
            accessibilityLabel = accessibilityLabel,
            focusAndShowKeyboard = focusAndShowKeyboard,
          )
        }
      }
    }
  }

  /**
   * Lets the window show the input method again and asks the field to take
   * focus and raise the keyboard.
   */
  fun focusOnShow(window: Window?) {
    window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    // Once true, setting it again changes no state and triggers nothing new.
    focusAndShowKeyboard = true
  }
}
