/*
 * Hosts a Compose search field inside an Android view hierarchy for a notes activity and routes
 * edits and back presses to it. The query lives in one mutable state, and each edit, clear or
 * submit ends by calling onQuery. While the field has text or focus, back is intercepted through
 * the activity's dispatcher. On API 33 and up it is also intercepted through an overlay-priority
 * OnBackInvokedCallback registered from onStart to onStop. Colors, size and typeface come from an
 * unattached TextView, so the field follows the theme.
 */
package app.iso.gk.ui

import android.os.Build
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.OnBackPressedCallback
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.obvoto.shared.controls.NotebookSearch
import com.google.android.material.color.MaterialColors

/**
 * onQuery takes no argument, so callers read query inside it to get the current text.
 */
class SharedNotebookSearch(
    private val host: NotesActivity,
    private val hint: String,
    initial: String,
    private val onQuery: () -> Unit,
) {
    private val value = mutableStateOf(initial)
    /**
     * Never attached to a window; it only resolves the themed text color, typeface and an 18sp
     * size in pixels for the Compose text style.
     */
    val reference = TextView(host).apply { setTextSize(18f) }
    val foreground = Color(reference.currentTextColor)
    val primary = Color(MaterialColors.getColor(reference, R.attr.colorPrimary))

    val query: String get() = value.value

    /**
     * Built once on first access, so every caller gets the same view and composition; the
     * composition is disposed when the view tree's lifecycle is destroyed.
     */
    val view: ComposeView by lazy {
        ComposeView(host).apply {
            id = R.id.notesSearch
            tag = "shared.notebook.search"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { RenderContent() }
        }
    }

    @Composable
    fun RenderContent() {
        val focusManager = LocalFocusManager.current
        val keyboard = LocalSoftwareKeyboardController.current
        val focused = remember { mutableStateOf(false) }
        // Back closes the keyboard first; with the keyboard already hidden it clears the query.
        val back = rememberUpdatedState<() -> Unit> {
            // The IME check runs before hiding, so a press that hides the keyboard keeps the text;
            // with "abc" and no keyboard shown, back calls update("") and then onQuery.
            val imeVisible = ViewCompat.getRootWindowInsets(host.window.decorView)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
            keyboard?.hide()
            focusManager.clearFocus()
            if (!imeVisible) update("")
        }
        val backHandler = remember {
            object : OnBackPressedCallback(false) {
                override fun handleOnBackPressed() = back.value.invoke()
            }
        }
        // Runs after every composition, so typing a first character or focusing turns interception
        // on, and clearing plus losing focus turns it off so back reaches the activity.
        SideEffect { backHandler.isEnabled = value.value.isNotEmpty() || focused.value }
        DisposableEffect(host) {
            host.onBackPressedDispatcher.addCallback(host, backHandler)
            onDispose { backHandler.remove() }
        }
        val inputGesture = value.value.isNotEmpty() || focused.value
        // Keyed on inputGesture, so each change disposes the old registration and builds a new
        // one; when it is false, dispatcher is null and nothing is registered.
        DisposableEffect(host, inputGesture) {
            val dispatcher = if (Build.VERSION.SDK_INT >= 33 && inputGesture) host.onBackInvokedDispatcher else null
            val callback = if (Build.VERSION.SDK_INT >= 33) {
                OnBackInvokedCallback { back.value.invoke() }
            } else {
                null
            }
            val lifecycle = object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    if (Build.VERSION.SDK_INT >= 33 && callback != null) {
                        dispatcher?.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback)
                    }
                }

                override fun onStop(owner: LifecycleOwner) {
                    if (Build.VERSION.SDK_INT >= 33 && callback != null) dispatcher?.unregisterOnBackInvokedCallback(callback)
                }
            }
            // Adding the observer to an already started lifecycle replays onStart at once, so
            // registration happens immediately in a running activity.
            host.lifecycle.addObserver(lifecycle)
            onDispose {
                // onStop is called directly to unregister, because removing an observer delivers
                // no stop event.
                lifecycle.onStop(host)
                host.lifecycle.removeObserver(lifecycle)
            }
        }
        MaterialTheme(
            colorScheme = lightColorScheme(primary = primary, onSurface = foreground, onSurfaceVariant = foreground),
        ) {
            // The font size converts the TextView's pixel size back to sp, so the field matches
            // the reference at the current density.
            NotebookSearch(
                query = value.value,
                onQuery = ::update,
                hint = hint,
                onSubmit = { keyboard?.hide(); focusManager.clearFocus(); onQuery() },
                modifier = Modifier.onFocusChanged { focused.value = it.hasFocus },
                textStyle = TextStyle(
                    color = foreground,
                    fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
                    fontFamily = FontFamily(reference.typeface),
                ),
                {},
                {},
            )
        }
    }

    /**
     * All text changes, including the clear triggered by back, go through here, so onQuery runs
     * after every change.
     */
    private fun update(query: String) {
        value.value = query
        onQuery()
    }
}
