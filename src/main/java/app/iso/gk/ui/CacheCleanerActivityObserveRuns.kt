package app.iso.gk.ui

import app.iso.gk.cache.CacheRun

import kotlinx.coroutines.flow.combine

/** Re-renders on inventory or run state changes and starts a pending run once nothing is busy. */
internal suspend fun CacheCleanerActivity.observeRuns() {
    combine(model.state, CacheRun.state) { inventory, state -> inventory to state }
        .collect { (inventory, state) ->
            render(inventory, state)
            // A pending run starts only once no run, scan or request is in progress.
            if (!state.running && !inventory.scanning && pendingRun && !requesting) attemptRun()
        }
}
