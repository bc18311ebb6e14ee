/*
 * Routes back presses for a search field in two steps: a back while the keyboard is showing only
 * hides it, and a back with the keyboard hidden ends the search. The fragment variants use the
 * back dispatcher of the nearest enclosing ComponentDialog, or the activity's when there is none.
 * bindSearchBack wires up three handlers: an AndroidX back callback, a pre-IME hook on the view,
 * and, on API 33+, a platform callback at overlay priority. One shared sync closure turns all
 * three on only while the search is active and its owner is at least STARTED. sync runs before
 * every draw and on start, stop turns everything off, and destroy also detaches the draw listener.
 */
package app.iso.gk.utils

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.custom.SharedHeaderSearch

/**
 * The keyboard is closed on every back, but the session is closed and close runs only when the IME
 * was already hidden at the press.
 */
fun SearchView.handleSearchBack(imeVisible: Boolean, close: () -> Unit) {
    closeSearchKeyboard()
    if (imeVisible) return
    closeSearchSession()
    close()
}

fun Fragment.installSearchBack(search: SearchView, close: () -> Unit) {
    bindFragmentSearchBack(this, search) { imeVisible ->
        search.handleSearchBack(imeVisible, close)
    }
}

/**
 * Same two-step behaviour for SharedHeaderSearch: hide the keyboard first, then call close only
 * once the IME was hidden.
 */
internal fun Fragment.installSearchBack(search: SharedHeaderSearch, close: () -> Unit) {
    bindFragmentSearchBack(this, search) { imeVisible ->
        search.hideKeyboard()
        if (!imeVisible) close()
    }
}

fun installPersistentSearchBack(
    owner: LifecycleOwner,
    dispatcher: OnBackPressedDispatcher,
    search: SearchView
) {
    // The search counts as active only when it is shown and holds text or focus, so an empty,
    // unfocused search lets back reach other handlers; close is a no-op here.
    bindSearchBack(
        owner = owner,
        dispatcher = dispatcher,
        search = search,
        active = { search.isShown && (search.query.isNotEmpty() || search.hasFocus()) },
        beforeBack = {},
        handleBack = { imeVisible -> search.handleSearchBack(imeVisible) {} }
    )
}

internal fun installPersistentSearchBack(
    owner: LifecycleOwner,
    dispatcher: OnBackPressedDispatcher,
    search: SharedHeaderSearch
) {
    // Here the second back clears the query instead of closing the view.
    bindSearchBack(
        owner = owner,
        dispatcher = dispatcher,
        search = search,
        active = { search.isShown && (search.query.isNotEmpty() || search.hasFocus()) },
        beforeBack = {},
        handleBack = { imeVisible ->
            search.hideKeyboard()
            if (!imeVisible) search.query = ""
        }
    )
}

private fun bindFragmentSearchBack(
    host: Fragment,
    search: View,
    handle: (imeVisible: Boolean) -> Unit
) {
    // Walks from the host up through its parent fragments and takes the first DialogFragment; its
    // dialog is used only if it is a ComponentDialog.
    val dialog = generateSequence<Fragment>(host) { fragment -> fragment.parentFragment }
        .filterIsInstance<DialogFragment>()
        .firstOrNull()
        ?.dialog
        .let { it as? ComponentDialog }
    val dispatcher = dialog?.onBackPressedDispatcher ?: host.requireActivity().onBackPressedDispatcher

    // A fragment search counts as active whenever it is visible, and MainActivity's pending exit
    // is cancelled before each handled back.
    bindSearchBack(
        owner = host.viewLifecycleOwner,
        dispatcher = dispatcher,
        search = search,
        active = { search.isShown },
        beforeBack = { (host.activity as? MainActivity)?.cancelPendingExit() },
        handleBack = handle
    )
}

private fun bindSearchBack(
    owner: LifecycleOwner,
    dispatcher: OnBackPressedDispatcher,
    search: View,
    active: () -> Boolean,
    beforeBack: () -> Unit,
    handleBack: (imeVisible: Boolean) -> Unit
) {
    // Declared lateinit because handle calls sync, while sync hands handle to setPreImeAction.
    lateinit var sync: () -> Unit

    // Views other than BackAwareSearchView and SharedHeaderSearch get no pre-IME hook.
    fun setPreImeAction(action: (() -> Unit)?) {
        when (search) {
            is BackAwareSearchView -> search.searchBack = action
            is SharedHeaderSearch -> search.onSearchBack = action
        }
    }

    fun handle() {
        beforeBack()
        // IME visibility is read at press time; null insets, as on a detached view, count as
        // hidden.
        val imeVisible = ViewCompat.getRootWindowInsets(search)
            ?.isVisible(WindowInsetsCompat.Type.ime()) == true
        handleBack(imeVisible)
        // Re-syncing right away disables the handlers once the search stops being active, for
        // example after the query is cleared.
        sync()
    }

    // The callback starts disabled; only sync turns it on.
    val callback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            handle()
        }
    }
    dispatcher.addCallback(owner, callback)

    val platformCallback = if (Build.VERSION.SDK_INT >= 33) {
        OnBackInvokedCallback { handle() }
    } else {
        null
    }
    var platformDispatcher: OnBackInvokedDispatcher? = null

    // Enables the back handlers only while the search is active and the owner is started,
    // moving the platform callback to the search view's current dispatcher.
    sync = {
        val enabled = active() && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        callback.isEnabled = enabled
        setPreImeAction(if (enabled) ::handle else null)
        if (Build.VERSION.SDK_INT >= 33) {
            val target = if (enabled) search.findOnBackInvokedDispatcher() else null
            // The platform callback is moved only when the target dispatcher changes, so it is
            // never registered twice; a null target just unregisters it.
            if (target !== platformDispatcher) {
                platformCallback?.let { platformDispatcher?.unregisterOnBackInvokedCallback(it) }
                platformDispatcher = target
                platformCallback?.let {
                    target?.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, it)
                }
            }
        }
    }

    // Returning true lets drawing go ahead, and re-syncing each frame follows changes in
    // visibility, focus and query.
    val preDraw = ViewTreeObserver.OnPreDrawListener {
        sync()
        true
    }
    search.viewTreeObserver.addOnPreDrawListener(preDraw)
    owner.lifecycle.addObserver(
        object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = sync()

            override fun onStop(owner: LifecycleOwner) {
                callback.isEnabled = false
                setPreImeAction(null)
                if (Build.VERSION.SDK_INT >= 33) {
                    platformCallback?.let { platformDispatcher?.unregisterOnBackInvokedCallback(it) }
                }
                platformDispatcher = null
            }

            override fun onDestroy(owner: LifecycleOwner) {
                onStop(owner)
                // Removing a listener from a view tree observer that is no longer alive throws,
                // hence the check.
                if (search.viewTreeObserver.isAlive) {
                    search.viewTreeObserver.removeOnPreDrawListener(preDraw)
                }
                setPreImeAction(null)
            }
        }
    )
}
