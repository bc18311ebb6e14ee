/*
 * Adapts a plain function into a LiveData Observer, forwarding each value.
 */
package app.iso.gk.ui

import androidx.lifecycle.Observer

/**
 * Equality and hash follow the wrapped function, so a new wrapper around the same function matches
 * one already registered.
 */
internal class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?> { override fun onChanged(value: Any?) = function(value); override fun equals(other: Any?): Boolean = other is FunctionObserver && function == other.function; override fun hashCode(): Int = function.hashCode() }
