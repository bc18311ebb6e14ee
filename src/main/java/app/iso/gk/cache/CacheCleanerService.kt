/*
 * Cleans one app at a time as a loop spread over several calls: startQueue fills the queue and
 * calls next, which opens one app's details screen in Settings and arms a timeout. Each
 * accessibility event then walks the active window and either presses the cache button or first
 * opens the storage row, and finishApp records the outcome after a short delay and schedules the
 * next app. The timeout, the size re-read and the pause between apps all post to one main-looper
 * handler, so stopQueue drops them with a single call. Progress lives in one CacheRunState that
 * publish records into history and broadcasts after each change, and a null current marks that no
 * app is in progress.
 */
package app.iso.gk.cache

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.iso.gk.billing.ProAccess
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The accessibility service behind the cache cleaner. For each queued app it opens the app's
 * details in Settings, goes to its storage page and presses "Clear cache", finding both by
 * [CacheCleanerRules]; progress and the result go out through [CacheRun] and into [CacheHistory].
 */
class CacheCleanerService : AccessibilityService() {
    companion object {
        /** The connected service, while the user has it turned on. */
        @Volatile
        var connected: WeakReference<CacheCleanerService>? = null
            /**
             * Only this class sets it: onServiceConnected stores the instance and onUnbind clears
             * it, and the weak reference does not keep the service alive for callers that read
             * this field.
             */
            private set

        /**
         * Lower-case labels handed to CacheCleanerRules; how they are compared with node text is
         * decided there.
         */
        private val LABELS = CacheCleanerRules.Labels(
            cache = setOf("clear cache"),
            storage = setOf("storage", "storage & cache", "storage and cache", "storage usage"),
        )
        /** How long one app may take before it is skipped. */
        private const val STEP_TIMEOUT_MS = 12_000L
    }

    /**
     * Runs the timeout, the delayed size re-read and the paced next step on the main thread;
     * removeCallbacksAndMessages(null) in stopQueue cancels all of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<String>()
    /**
     * Holds the whole run's progress; each change goes through publish, which replaces it with
     * what CacheHistory.record returns.
     */
    private var state = CacheRunState()
    /**
     * The package being cleaned, or null between apps and after a stop; while null,
     * onAccessibilityEvent ignores events and finishApp returns at once.
     */
    private var current: String? = null
    /**
     * Cache size read just before the app is opened; finishApp subtracts the later reading from
     * it, and a null reading counts as 0.
     */
    private var before: Long? = null
    /**
     * Set once the storage row was clicked, so later events stop searching or scrolling for it and
     * only look for the cache button.
     */
    private var openedStorage = false
    /**
     * Armed by next for STEP_TIMEOUT_MS; if no cache button is reached by then, the app is
     * recorded as Skipped and the loop moves on.
     */
    private val timeout = Runnable { finishApp("Skipped") }

    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = WeakReference(this)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Ends a running queue so the published state does not stay marked as running after the
        // service is unbound.
        if (state.running) stopQueue("Cache cleaner was turned off")
        connected = null
        return super.onUnbind(intent)
    }

    override fun onInterrupt() = Unit

    /** Queues [packages] and starts with the first; a running queue is left as it is. */
    fun startQueue(packages: List<String>) {
        // A second call during a run is ignored, so it cannot reset the counters or the run id,
        // and an empty list never starts a run.
        if (state.running || packages.isEmpty()) return
        queue.clear()
        queue += packages
        // lifetimeReduction is seeded from the total CacheHistory has stored.
        state = CacheRunState(
            running = true,
            label = "Cleaning…",
            total = packages.size,
            runId = UUID.randomUUID().toString(),
            lifetimeReduction = CacheHistory(this).lifetime(),
        )
        publish()
        next()
    }

    /** Ends the run early; the apps done so far stay counted. */
    fun stopQueue(reason: String) {
        if (!state.running) return
        // Cancels the pending timeout, the delayed re-read and the paced next step, so neither
        // finishApp's record nor next runs after the stop, and the app in progress is not counted.
        handler.removeCallbacksAndMessages(null)
        queue.clear()
        current = null
        finishRun(reason, completed = false)
    }

    private fun publish() {
        // publish broadcasts the state as CacheHistory.record returns it, so listeners see the
        // recorded version.
        state = CacheHistory(this).record(state)
        CacheRun.publish(state)
    }

    private fun next() {
        // An empty queue ends the run as completed; returning the Unit call keeps the whole case
        // in one expression.
        val pkg = queue.removeFirstOrNull() ?: return finishRun("Cleanup complete", completed = true)
        current = pkg
        before = CacheInventory.bytes(this, pkg)
        openedStorage = false
        // done + 1 gives a 1-based position: with done 2 and total 5 the label reads Cleaning 3 of
        // 5.
        state = state.copy(label = "Cleaning ${state.done + 1} of ${state.total}")
        publish()
        // The timeout is armed before Settings opens, so a screen that never shows the needed
        // views still ends this app.
        handler.postDelayed(timeout, STEP_TIMEOUT_MS)
        // NEW_TASK is required to start an activity from a service; CLEAR_TASK and NO_HISTORY give
        // each app a fresh details screen that stays off the back stack.
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Events that arrive between apps or after a stop are ignored.
        if (current == null) return
        val root = rootInActiveWindow ?: return
        // found and nodes are parallel lists: nodes[i] describes found[i], so an index returned by
        // CacheCleanerRules can be clicked directly.
        val found = mutableListOf<AccessibilityNodeInfo>()
        val nodes = mutableListOf<CacheCleanerRules.Node>()
        // Pre-order walk: each node stores its parent's index (-1 for the root) and its
        // child-index path from the root, so the second child of the root's first child gets path
        // [0, 1].
        fun walk(node: AccessibilityNodeInfo, parent: Int, path: List<Int>) {
            val index = nodes.size
            found += node
            // Text falls back to the content description, so a view with no text but a description
            // can still match a label.
            nodes += CacheCleanerRules.Node(
                parent = parent,
                text = (node.text ?: node.contentDescription)?.toString().orEmpty(),
                clickable = node.isClickable,
                enabled = node.isEnabled,
                path = path,
                role = node.className?.toString().orEmpty(),
                id = node.viewIdResourceName.orEmpty(),
                scrollable = node.isScrollable,
            )
            for (child in 0 until node.childCount) node.getChild(child)?.let { walk(it, index, path + child) }
        }
        walk(root, -1, emptyList())
        // The cache button is checked first on every event, so the first event after the storage
        // page appears finishes the app.
        val button = CacheCleanerRules.cacheButton(nodes, LABELS)
        if (button != null) {
            // A disabled button means there is nothing to clear, and the app is counted as skipped
            // rather than cleared.
            if (!button.enabled) return finishApp("Nothing to clear")
            // The click's result is not checked; the real drop in size is measured later in
            // finishApp.
            found[button.index].performAction(AccessibilityNodeInfo.ACTION_CLICK)
            return finishApp("Cleared")
        }
        // Until the storage row has been clicked, each event either clicks it or scrolls the first
        // scrollable node in walk order to bring it into view.
        if (!openedStorage) {
            CacheCleanerRules.storageRow(nodes, LABELS)?.let { row ->
                openedStorage = found[row].performAction(AccessibilityNodeInfo.ACTION_CLICK)
                return
            }
            // The storage row may lie below the fold.
            nodes.indexOfFirst { it.scrollable }.takeIf { it >= 0 }?.let {
                found[it].performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
            }
        }
    }

    private fun finishApp(result: String) {
        // Returns at once when no app is in progress, so a second finish for the same app does
        // nothing.
        val pkg = current ?: return
        current = null
        // Cancels this app's timeout so it cannot fire during the next app and skip it.
        handler.removeCallbacks(timeout)
        // Only "Cleared" counts as cleared; "Nothing to clear" and "Skipped" both add to skipped.
        val cleared = result == "Cleared"
        // The size is read again once Settings has had a moment to clear it.
        handler.postDelayed({
            val after = CacheInventory.bytes(this, pkg)
            // Before minus after, floored at 0, and only for cleared apps: 5,000,000 bytes before
            // and 1,200,000 after adds 3,800,000.
            val reduction = if (cleared) ((before ?: 0L) - (after ?: 0L)).coerceAtLeast(0L) else 0L
            state = state.copy(
                done = state.done + 1,
                cleared = state.cleared + if (cleared) 1 else 0,
                skipped = state.skipped + if (cleared) 0 else 1,
                reduction = state.reduction + reduction,
                results = state.results + (pkg to result),
            )
            publish()
            // The next app starts only while the run is still running, after a pause that
            // paceDelay picks from ProAccess.active.
            if (state.running) handler.postDelayed({ next() }, CacheCleanerRules.paceDelay(ProAccess.active))
        }, 500L)
    }

    /**
     * Called for an empty queue (completed) and from stopQueue (not completed); it publishes the
     * final state with a finish time and presses Back to leave Settings.
     */
    private fun finishRun(label: String, completed: Boolean) {
        state = state.copy(
            running = false,
            label = label,
            finishedAt = System.currentTimeMillis(),
            completed = completed,
        )
        publish()
        performGlobalAction(GLOBAL_ACTION_BACK)
    }
}
