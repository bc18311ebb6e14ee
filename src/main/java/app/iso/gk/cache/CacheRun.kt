/*
 * Keeps cache-run state as a read-only flow that publish overwrites; stop asks the connected
 * service, if any, to stop its queue.
 */
package app.iso.gk.cache

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CacheRun {
    private val mutable = MutableStateFlow(CacheRunState())
    val state: StateFlow<CacheRunState> = mutable.asStateFlow()

    internal fun publish(state: CacheRunState) { mutable.value = state }
    fun stop() { CacheCleanerService.connected?.get()?.stopQueue("Stopped by you") }
}
