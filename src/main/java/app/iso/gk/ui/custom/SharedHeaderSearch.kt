/*
 * Replaces a placeholder view with a Compose search field hosted in a FrameLayout, and keeps the
 * field's text in Compose state that is reported back through onQueryChange. Edits from
 * BrowseSearchInput flow through the query setter, which updates the state and calls the callback
 * only when the text differs. The show method toggles visibility and whether the keyboard should
 * open on auto focus. The hideKeyboard method uses a closure published by the composition, or
 * falls back to InputMethodManager when none is set. Back presses seen before the IME go to
 * onSearchBack while the view is shown.
 */
package app.iso.gk.ui.custom

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.controls.BrowseSearchInput
import com.google.android.material.appbar.AppBarLayout

internal class SharedHeaderSearch(
    placeholder: View,
    collapseHeaderOnFocus: AppBarLayout? = null,
    hint: String = placeholder.context.getString(R.string.search_query),
    label: String = placeholder.context.getString(R.string.search),
    clearable: Boolean = false,
    private val onQueryChange: (String) -> Unit
) : FrameLayout(placeholder.context) {
    /**
     * Compose state read by the content, so any change recomposes the input with the new text.
     */
    private var value by mutableStateOf("")

    /**
     * Passed as showKeyboardOnAutoFocus; show sets it and hideKeyboard clears it.
     */
    private var requestKeyboard by mutableStateOf(false)

    /**
     * Set while the content is composed and cleared on dispose, so it is null before first
     * composition and after disposal.
     */
    private var hideInput: (() -> Unit)? = null

    var onSearchBack: (() -> Unit)? = null

    var query: String
        get() = value
        set(query) {
            // Equal text, such as assigning "" when already empty, writes no state and fires no
            // callback.
            if (value == query) return
            value = query

            // Reached both by user edits through the input and by direct assignment of query.
            onQueryChange(query)
        }

    init {
        // Takes the placeholder's place in its parent, keeping its id, visibility and layout params
        val parent = placeholder.parent as ViewGroup
        val index = parent.indexOfChild(placeholder)
        val params = placeholder.layoutParams

        id = placeholder.id
        tag = "shared.header.search"
        visibility = placeholder.visibility

        // The index was read before removal, so this view lands at the placeholder's slot; a
        // placeholder at index 2 is replaced at index 2.
        parent.removeView(placeholder)
        parent.addView(this, index, params)

        val input = ComposeView(context).apply {
            // The composition is kept across detach and reattach and is disposed only when the
            // view tree's lifecycle is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val focus = LocalFocusManager.current
                val keyboard = LocalSoftwareKeyboardController.current
                // Keyed on both locals, so the hide closure is rebuilt if either the focus manager
                // or the keyboard controller changes.
                DisposableEffect(focus, keyboard) {
                    hideInput = {
                        keyboard?.hide()
                        focus.clearFocus()
                    }

                    onDispose {
                        hideInput = null
                    }
                }

                SharedAndroidTheme(this@apply) {
                    BrowseSearchInput(
                        query = value,
                        onQueryChange = { query = it },
                        placeholder = hint,
                        searchIcon = {
                            Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = null
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = label,
                        showKeyboardOnAutoFocus = requestKeyboard,
                        onFocusChange = { focused ->
                            if (focused && collapseHeaderOnFocus != null) {
                                // Posting defers the check until after the focus change settles;
                                // the header collapses, animated, only if this view is still shown
                                // and holds focus.
                                collapseHeaderOnFocus.post {
                                    if (this@SharedHeaderSearch.isShown && this@SharedHeaderSearch.hasFocus()) {
                                        collapseHeaderOnFocus.setExpanded(false, true)
                                    }
                                }
                            }
                        },
                        clearIcon = if (clearable) {
                            {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = null
                                )
                            }
                        } else {
                            null
                        }
                    )
                }
            }
        }
        addView(
            input,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )
    }

    fun show(expanded: Boolean, showKeyboard: Boolean) {
        // Hides the keyboard only on a visible-to-hidden change; a view that is already gone skips
        // it.
        if (!expanded && visibility == VISIBLE) {
            hideKeyboard()
        }
        visibility = if (expanded) VISIBLE else GONE
        // The keyboard is requested only when expanded, so show(false, true) stores false.
        requestKeyboard = expanded && showKeyboard
    }

    fun hideKeyboard() {
        requestKeyboard = false

        // When hideInput is set, its Unit result is non-null and the fallback is skipped;
        // otherwise this view's window token is used.
        hideInput?.invoke() ?:
            context.getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(windowToken, 0)
    }

    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        // Copied once so the null check and the call see the same handler.
        val onBack = onSearchBack
        if (isShown && event.keyCode == KeyEvent.KEYCODE_BACK && onBack != null) {
            // Acts on release only and ignores canceled presses, but both down and up are consumed
            // so nothing else handles this back press.
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                onBack()
            }
            return true
        }

        // Other keys, a hidden view or no handler get default dispatch.
        return super.dispatchKeyEventPreIme(event)
    }
}
