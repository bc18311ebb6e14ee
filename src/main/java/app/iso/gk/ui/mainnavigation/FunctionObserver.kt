package app.iso.gk.ui.mainnavigation

import androidx.lifecycle.Observer

/**
 * Wraps a lambda as a LiveData Observer and passes each value through unchanged.
 */
private fun functionObserver(function: (Any?) -> Unit): Observer<in Any?> =
    Observer { function(it) }
