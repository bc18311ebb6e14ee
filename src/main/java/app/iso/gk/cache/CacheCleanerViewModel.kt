/*
 * Holds the app-cache list and the user's selection for the cleaner screen as a StateFlow. refresh
 * gathers inventory on viewModelScope, while toggle and all edit the selection. All three refuse
 * to act while CacheRun reports a run in progress; message works at any time.
 */
package app.iso.gk.cache

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CacheCleanerViewModel(app: Application) : AndroidViewModel(app) {
    private val mutable = MutableStateFlow(CacheInventoryState())
    val state: StateFlow<CacheInventoryState> = mutable.asStateFlow()
    private var initialized = false
    private var job: Job? = null

    fun refresh() {
        // Leave the list untouched while a cleaning run is in progress.
        if (CacheRun.state.value.running) return
        // Cancels an earlier gather so its late result cannot overwrite a newer one.
        job?.cancel()
        mutable.value = mutable.value.copy(scanning = true, message = "Gathering app caches…")
        job = viewModelScope.launch {
            try {
                val apps = CacheInventory.gather(getApplication())
                val known = CacheInventory.usageAllowed(getApplication()) && !CachePermissions.manualOnly(getApplication())
                // Unknown sizes count as empty when usage data is readable and as cached
                // otherwise. For example, bytes null with known false maps to 1, so the app is
                // selected.
                val cachedTargets = apps.filter { (it.bytes ?: if (known) 0L else 1L) > 0L }.map { it.packageName }.toSet()
                // The first load selects every cached app. Later loads keep only earlier choices
                // that still have cache, so newly cached apps start unselected.
                val selection = if (initialized) mutable.value.selected intersect cachedTargets else cachedTargets
                initialized = true
                // Built fresh, so message and any field not passed take their defaults.
                mutable.value = CacheInventoryState(
                    scanning = false,
                    apps = apps,
                    selected = selection
                )
            } catch (e: CancellationException) {
                // Rethrown so a cancelled refresh ends quietly instead of showing the error
                // message.
                throw e
            } catch (e: Exception) {
                // Keeps the previous apps and selection.
                mutable.value = mutable.value.copy(scanning = false, message = "Could not read app caches. Check Usage access and try Refresh.")
            }
        }
    }

    fun toggle(pkg: String) {
        if (CacheRun.state.value.running) return
        val current = mutable.value
        val next = if (pkg in current.selected) current.selected - pkg else current.selected + pkg
        mutable.value = current.copy(selected = next)
    }

    fun all(on: Boolean) {
        if (CacheRun.state.value.running) return
        val current = mutable.value
        val next = if (on) {
            // Applies the same cached-or-unknown rule as refresh, with permissions checked again
            // for each app.
            current.apps.filter {
                (it.bytes ?: if (CacheInventory.usageAllowed(getApplication()) && !CachePermissions.manualOnly(getApplication())) 0L else 1L) > 0L
            }.map { it.packageName }.toSet()
        } else {
            emptySet()
        }
        mutable.value = current.copy(selected = next)
    }

    fun message(value: String) {
        mutable.value = mutable.value.copy(message = value)
    }
}
