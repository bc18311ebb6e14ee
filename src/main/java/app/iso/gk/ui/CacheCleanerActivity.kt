/*
 * Shows the apps with cached data held by CacheCleanerViewModel and hands the selected packages to
 * the connected CacheCleanerService. While the activity is started, observeRuns is collected, and
 * render folds the inventory state and the CacheRunState into one CacheCleanerContentState that
 * the Compose page reads. run, attemptRun and onResume share the pendingRun and requesting flags.
 * A run asked for without a connected service sends the user to accessibility settings, and coming
 * back refreshes the model.
 */
package app.iso.gk.ui

import android.os.Bundle
import android.text.format.Formatter
import android.widget.TextView
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.iso.gk.R
import app.iso.gk.cache.CacheCleanerService
import app.iso.gk.cache.CacheCleanerViewModel
import app.iso.gk.cache.CacheHistory
import app.iso.gk.cache.CacheInventory
import app.iso.gk.cache.CacheInventoryState
import app.iso.gk.cache.CachePermissions
import app.iso.gk.cache.CacheRun
import app.iso.gk.cache.CacheRunState
import app.obvoto.shared.screens.CacheCleanerAppItem
import app.obvoto.shared.screens.CacheCleanerContent
import app.obvoto.shared.screens.CacheCleanerContentState
import app.obvoto.shared.screens.CacheCleanerResult
import app.obvoto.shared.screens.CacheCleanerStyle
import app.obvoto.shared.screens.EmptyFoldersLayout
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.launch

/**
 * Lists the apps with cached data and clears the selected caches through the accessibility
 * service. A run asked for while the service is off waits until the user returns from Settings.
 */
class CacheCleanerActivity : ThemedActivity() {
    /**
     * Kept by viewModels across configuration changes, which is why onCreate refreshes it only on
     * a fresh start.
     */
    internal val model: CacheCleanerViewModel by viewModels()
    /**
     * Compose reads content.value, so each render replaces the whole state object and the page
     * recomposes from it.
     */
    private val content = mutableStateOf(CacheCleanerContentState())
    /**
     * Lazy because it needs the activity as context; it records which run ids the user dismissed,
     * so a finished result is not shown twice.
     */
    private val history by lazy { CacheHistory(this) }
    /** A run was asked for and starts as soon as nothing is busy. */
    internal var pendingRun = false
    /** Settings were opened for a permission; the run waits until the user comes back. */
    internal var requesting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This TextView is never shown. It only supplies the theme's default text color, size and
        // typeface, and a view from which Material attributes are resolved, so the Compose page
        // matches the View styling.
        val reference = TextView(this)
        fun color(attr: Int) = Color(MaterialColors.getColor(reference, attr))
        setToolPage {
            val density = LocalDensity.current
            // textSize is in pixels and toSp divides by density and font scale; for example, 32px
            // at density 2 and font scale 1 becomes 16sp.
            val style = CacheCleanerStyle(
                TextStyle(Color(reference.currentTextColor), with(density) { reference.textSize.toSp() }, fontFamily = FontFamily(reference.typeface)),
                color(R.attr.colorPrimary), color(R.attr.colorOnPrimary), color(R.attr.colorOutline),
            )
            // "Speed" marks requesting before opening accessibility settings, so onResume
            // refreshes on return. "New cleanup" and "Done" both dismiss the current run id first,
            // so render stops showing its result card.
            EmptyFoldersLayout(
                header = { ToolScreenHeader(this, "Cache cleaner", ::finish) },
                content = { modifier ->
                    CacheCleanerContent(
                        content.value, style,
                        onAll = model::all,
                        onApp = model::toggle,
                        onRun = ::run,
                        onSpeed = { requesting = true; startActivity(CachePermissions.accessibility(this)) },
                        onNewCleanup = { history.dismiss(CacheRun.state.value.runId); model.refresh() },
                        onDone = { history.dismiss(CacheRun.state.value.runId); finish() },
                        icon = { id -> AppRow(id, style) },
                        modifier = modifier,
                    )
                },
            )
        }
        // repeatOnLifecycle starts observeRuns on each start and cancels it on stop, so no state
        // is collected while the activity is hidden.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { observeRuns() } }
        // After recreation the ViewModel still holds the inventory, so scanning again is skipped.
        if (savedInstanceState == null) model.refresh()
    }

    override fun onResume() {
        super.onResume()
        // Back from Settings: the collector retries a pending run once the new state arrives.
        if (requesting) { requesting = false; model.refresh() }
    }

    @androidx.compose.runtime.Composable
    private fun AppRow(id: String, style: CacheCleanerStyle) {
        // Looks up the row in the rendered content; if the id is gone, for example after a
        // refresh, nothing is drawn.
        val app = content.value.apps.firstOrNull { it.id == id } ?: return
        // The icon is loaded once per id and kept across recompositions; a null icon leaves the
        // row without an image.
        val icon = remember(id) { loadAppIcon(id) }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            icon?.let { Image(it, null, Modifier.size(40.dp)) }
            Column(Modifier.weight(1f)) {
                BasicText(app.name, style = style.text)
                // The detail line uses 85% of the base size; for example, 16sp becomes 13.6sp.
                BasicText(app.detail, style = style.text.copy(fontSize = style.text.fontSize * 0.85f))
            }
            // While a run is active, render sets enabled to false, so selection cannot change
            // mid-run.
            Checkbox(app.selected, { model.toggle(id) }, enabled = app.enabled)
        }
    }

    /** Run stops a running cleanup; otherwise the selected apps are queued. */
    private fun run() {
        // While running, the same button acts as Stop and leaves pendingRun untouched.
        if (CacheRun.state.value.running) { CacheRun.stop(); return }
        pendingRun = true
        attemptRun()
    }

    internal fun attemptRun() {
        val inventory = model.state.value
        // Keeps the inventory's order and drops selected names that are no longer in the app list.
        val packages = inventory.apps.map { it.packageName }.filter { it in inventory.selected }
        // With nothing selected there is nothing to wait for, so the pending request is cleared.
        if (packages.isEmpty()) { pendingRun = false; return }
        // Null when no service instance is reachable, which is when the accessibility service must
        // be turned on.
        val service = CacheCleanerService.connected?.get()
        if (service == null) {
            // On devices where CachePermissions.manualOnly holds, the request is dropped instead
            // of waiting for settings.
            pendingRun = !CachePermissions.manualOnly(this)
            if (!pendingRun) { model.message("Automatic cleaning is unavailable here. Clear caches from each app's settings."); return }
            model.message("Turn on the cache cleaner in Accessibility settings, then come back.")
            // Marks the trip to settings, so onResume refreshes when the user returns.
            requesting = true
            startActivity(CachePermissions.accessibility(this))
            return
        }
        // Cleared before queuing, so a later state update does not start the same run again.
        pendingRun = false
        service.startQueue(packages)
    }

    internal fun render(inventory: CacheInventoryState, state: CacheRunState) {
        fun size(bytes: Long) = Formatter.formatShortFileSize(this, bytes)
        // The result card shows only for a completed run with a non-empty id that has not been
        // dismissed through "New cleanup" or "Done".
        val finished = state.completed && state.runId.isNotEmpty() && !history.dismissed(state.runId)
        // runEnabled stays true while running, so Stop is available; otherwise it needs a finished
        // scan and at least one selected app. Each app's detail joins its size, or "Size
        // unavailable", with its run result if there is one; for example, a 12 MB app with result
        // r shows "12 MB · r". The lifetime line is empty when the lifetime reduction is 0.
        content.value = CacheCleanerContentState(
            summary = size(CacheInventory.total(inventory.apps)),
            detail = "${inventory.apps.size} apps · ${inventory.selected.size} selected",
            speed = if (CachePermissions.enabled(this)) "" else "Clean automatically",
            speedEnabled = !state.running,
            status = if (state.running) state.label else inventory.message,
            scanning = inventory.scanning,
            running = state.running,
            done = state.done,
            total = state.total,
            allSelected = inventory.apps.isNotEmpty() && inventory.apps.all { it.packageName in inventory.selected },
            allEnabled = !state.running && inventory.apps.isNotEmpty(),
            runLabel = if (state.running) "Stop" else "Clean ${inventory.selected.size} apps",
            runEnabled = state.running || (!inventory.scanning && inventory.selected.isNotEmpty()),
            apps = inventory.apps.map { app ->
                CacheCleanerAppItem(
                    app.packageName,
                    app.label,
                    listOfNotNull(app.bytes?.let(::size) ?: "Size unavailable", state.results[app.packageName]).joinToString(" · "),
                    app.packageName in inventory.selected,
                    !state.running,
                )
            },
            result = if (finished) CacheCleanerResult(
                "Cleanup complete",
                size(state.reduction),
                if (state.lifetimeReduction > 0) "${size(state.lifetimeReduction)} cleared in total" else "",
                "${state.cleared} cleared · ${state.skipped} skipped",
            ) else null,
        )
    }

    /**
     * Truncates toward zero; for example, 8 at density 2.75 gives 22 pixels.
     */
    internal fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
