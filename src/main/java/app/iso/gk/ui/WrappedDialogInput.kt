package app.iso.gk.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * An outlined, multi-line text input for dialogs: long text wraps onto new
 * lines instead of scrolling sideways.
 *
 * @param uri true to use the URL keyboard variation; false for free-form text
 *   without suggestions.
 */
class WrappedDialogInput(context: Context, label: String, uri: Boolean = false) :
    LinearLayout(context) {

    val box = TextInputLayout(context).apply {
        boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        hint = label
    }

    /**
     * Built from the box's context so the field takes the box's styling.
     */
    val field = TextInputEditText(box.context).apply {
        // The URL variation replaces the no-suggestions flag. Either way the input is text and
        // multi-line.
        inputType = (if (uri) InputType.TYPE_TEXT_VARIATION_URI
            else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) or InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        isSingleLine = false
        setHorizontallyScrolling(false)    // lines wrap, never scroll sideways
        // The field grows from 3 to 6 rows, then scrolls inside itself.
        minLines = PASTE_MIN_LINES
        maxLines = PASTE_MAX_LINES
        gravity = Gravity.TOP or Gravity.START
    }

    init {
        val density = resources.displayMetrics.density
        // The 24dp side inset in pixels: at density 2.0 this is 48px.
        val inset = (24 * density).toInt()
        orientation = VERTICAL
        setPadding(inset, (8 * density).toInt(), inset, 0)
        box.addView(field, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(box, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** The rows a pasted block can wrap into before the field scrolls inside itself. */
    private companion object {
        private const val PASTE_MIN_LINES = 3
        private const val PASTE_MAX_LINES = 6
    }
}
