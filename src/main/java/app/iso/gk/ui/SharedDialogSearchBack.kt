/*
 * Intercepts back presses in a dialog while a search is active. The first back hides the soft
 * keyboard and drops focus, and a later back clears the search once the keyboard is already
 * hidden. The same action is wired to the AndroidX back dispatcher and, on API 33 and up, to the
 * window's platform dispatcher at overlay priority, registered only while the dialog is started.
 */
package app.iso.gk.ui

import android.os.Build
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

@Composable
fun SharedDialogSearchBack(
    dialog: ComponentDialog,
    active: Boolean,
    clear: () -> Unit,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // IME visibility is read from the root insets before keyboard.hide(), so it reflects the state
    // at the moment back was pressed.
    val hide = {
        val window = dialog.window
        val decor = window?.decorView
        val insets = decor?.let { ViewCompat.getRootWindowInsets(it) }
        val ime = insets?.isVisible(WindowInsetsCompat.Type.ime()) == true
        keyboard?.hide()
        focus.clearFocus()
        // Back só chama clear se o teclado já estava oculto.
        if (!ime) clear()
    }
    // The callbacks outlive recompositions, so they read the latest hide through this state and
    // always use the current clear.
    val action by rememberUpdatedState(hide)
    val callback = remember(dialog) {
        // It starts disabled, and the SideEffect below syncs isEnabled with active after every
        // composition.
        object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                action()
            }
        }
    }

    SideEffect {
        callback.isEnabled = active
    }

    DisposableEffect(dialog) {
        dialog.onBackPressedDispatcher.addCallback(dialog, callback)
        onDispose {
            callback.remove()
        }
    }

    // Keyed on active, so toggling it tears down and rebuilds the registration; while inactive the
    // dispatcher is null and the observer does nothing.
    DisposableEffect(dialog, active) {
        val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedCallback { action() }
        } else null
        val dispatcher = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && active
        ) {
            dialog.window?.onBackInvokedDispatcher
        } else null
        val backObserver = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    handler != null &&
                    dispatcher != null
                ) {
                    dispatcher.registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                        handler,
                    )
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    handler != null &&
                    dispatcher != null
                ) {
                    dispatcher.unregisterOnBackInvokedCallback(handler)
                }
            }
        }
        // Adding an observer replays onStart if the dialog is already started, so registration
        // happens right away.
        dialog.lifecycle.addObserver(backObserver)
        onDispose {
            // Calling onStop by hand unregisters the handler even when the dialog stays started,
            // as on an active change.
            backObserver.onStop(dialog)
            dialog.lifecycle.removeObserver(backObserver)
        }
    }
}
