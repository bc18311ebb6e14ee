/*
 * Wraps a plain function as a LiveData observer and forwards each changed value to it.
 */
package app.iso.gk.ui.mainnavigation

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private fun functionObserver(function: (Any?) -> Unit): Observer<in Any?> =
    Observer { function(it) }

internal class FunctionObserver<T>(
  private val function: (T) -> Unit,
) : Observer<T>, FunctionAdapter {
  override fun getFunctionDelegate(): Function<*> = function

  /**
   * Two observers are equal when they wrap the same function, so a new wrapper around that lambda
   * matches one that is already registered.
   */
  override fun equals(other: Any?): Boolean =
    other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.functionDelegate

  override fun hashCode(): Int = getFunctionDelegate().hashCode()

  override fun onChanged(value: T) {
    function(value)
  }
}
