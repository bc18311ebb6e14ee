/*
 * Shows every version of one duplicate group side by side and lets the user pick the ones to keep.
 * onCreate reads the scan id and items from the intent and finds this group's position among the
 * scan's review groups for the header. It then builds the header, a row with the paging slider
 * between two arrows, and, for all-video groups, a shared seek bar. Each time the slider settles
 * it calls showSlots, which swaps viewer panes into that page's cards and wires their Keep
 * buttons. renderKeep then reads the scan's keeps back into those buttons, and the arrows and
 * wheel hand the current ids to DuplicateGroupNavigation.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.widget.LinearLayout
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.IntentCompat
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.DuplicateGroupNavigation
import app.iso.gk.utils.DuplicateScanSession
import app.obvoto.shared.screens.DuplicateComparisonHeader
import app.obvoto.shared.screens.DuplicateComparisonSeek
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay

/**
 * Side-by-side comparison of one duplicate group: paged cards, each a small viewer pane with a
 * Keep button that marks the versions to keep in the scan. The arrows and the wheel step to the
 * previous or next group. A read-only comparison (the scan still runs) cannot change keepers.
 */
@AndroidEntryPoint(ThemedActivity::class)
class DuplicateCompareActivity : Hilt_DuplicateCompareActivity() {
    /**
     * The versions passed in the intent; with fewer than two, onCreate finishes before anything is
     * built.
     */
    private var items: List<MediaItemObj> = emptyList()
    /**
     * -1 when the launcher gave no scan id.
     */
    private val scanId get() = intent.getLongExtra(EXTRA_SCAN, -1L)
    private val readOnly get() = intent.getBooleanExtra(EXTRA_READ_ONLY, false)
    /**
     * Looked up again on every read, so keeper changes go to whatever model the session holds at
     * that moment; null when the request finds none.
     */
    private val model get() = DuplicateScanSession.request(scanId, false)?.model
    /**
     * Slots whose panes are attached now; the next showSlots removes their panes, and players()
     * reads them.
     */
    private var shown: List<DuplicateCompareSlider.Slot> = emptyList()
    /**
     * Compose state, so the header redraws when these change.
     */
    private var groupNumber by mutableIntStateOf(0)
    private var groupCount by mutableIntStateOf(0)
    private var seekFraction by mutableFloatStateOf(0f)
    /**
     * Set only after the item-count check, which is why onSaveInstanceState tests isInitialized.
     */
    private lateinit var slider: DuplicateCompareSlider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Card containers get new ids on every page bind, so panes restored from before cannot
        // find theirs; the settled page adds fresh ones.
        supportFragmentManager.fragments.filter { it.tag?.startsWith("compare.") == true }.takeIf { it.isNotEmpty() }?.let { stale ->
            supportFragmentManager.beginTransaction().apply { stale.forEach(::remove) }.commitNow()
        }
        items = IntentCompat.getParcelableArrayListExtra(intent, EXTRA_ITEMS, MediaItemObj::class.java).orEmpty()
        // One version has nothing to compare against.
        if (items.size < 2) {
            finish()
            return
        }
        val groups = DuplicateScanSession.reviewGroups(scanId)
        val ids = items.map { it.id }.toSet()
        groupCount = groups.size
        // indexOfFirst gives -1 when no group holds any of these ids, so the header shows 0; when
        // the third group matches it shows 3.
        groupNumber = groups.indexOfFirst { group -> group.any { it.media.id in ids } } + 1
        // The slider calls showSlots each time a page settles.
        slider = DuplicateCompareSlider(this, items, ::showSlots)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ComposeView(this).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedActivityTheme(this@DuplicateCompareActivity) {
                    DuplicateComparisonHeader(groupNumber, groupCount, ::finish) {
                        Text("${items.size} versions")
                    }
                }
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false }
        row.addView(duplicateNavigationArrow(this, true, "Previous duplicate group") { moveGroup(-1) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        row.addView(slider, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        row.addView(duplicateNavigationArrow(this, false, "Next duplicate group") { moveGroup(1) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        // Height 0 with weight 1 gives the card row all height the header and seek bar leave.
        root.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // Videos are compared at the same point: one seek moves every shown version.
        if (items.all { it.isVideo }) root.addView(ComposeView(this).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedActivityTheme(this@DuplicateCompareActivity) {
                    LaunchedEffect(Unit) {
                        while (true) {
                            // Polled every 500 ms from the first pane with a known length: at
                            // 30000 of 120000 ms the bar reads 0.25.
                            players().firstOrNull { it.duration > 0 }?.let { seekFraction = it.currentPosition.toFloat() / it.duration }
                            delay(500L)
                        }
                    }
                    DuplicateComparisonSeek(seekFraction, "Seek all versions", { fraction ->
                        seekFraction = fraction
                        // Each pane seeks to its own share of its length, so a 0.25 drag sends a
                        // 120000 ms video to 30000 ms and an 80000 ms one to 20000 ms.
                        players().filter { it.duration > 0 }.forEach { it.seekTo((it.duration * fraction).toLong()) }
                    }, {})
                }
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Restoring the page after the views exist lets the slider settle on it and call
        // showSlots.
        setContentView(root)
        savedInstanceState?.let { slider.restorePage(it.getInt(STATE_PAGE)) }
    }

    /** Plays the settled page: each card gets a viewer pane and a Keep button. */
    private fun showSlots(slots: List<DuplicateCompareSlider.Slot>) {
        val transaction = supportFragmentManager.beginTransaction()
        // Only the settled page plays, so the panes of the page before are removed.
        shown.forEach { old -> supportFragmentManager.findFragmentByTag(tag(old))?.let(transaction::remove) }
        slots.forEach { slot ->
            transaction.replace(slot.container, PaneMediaViewerFragment.newInstance(PaneMediaViewerFragment.ROLE_SINGLE, slot.item), tag(slot))
            slot.keep.setOnClickListener {
                // Ignored when there is no model; the buttons are then disabled by renderKeep
                // anyway.
                model?.toggleKeeper(slot.item.id)
                renderKeep(slots)
            }
        }
        // Committed at once so that players() and later lookups by tag see the new panes right
        // away.
        transaction.commitNow()
        shown = slots
        renderKeep(slots)
    }

    private fun renderKeep(slots: List<DuplicateCompareSlider.Slot>) {
        val model = model
        // Kept media ids come from matching each reviewed item's fingerprint key against the
        // scan's keeps; with no model nothing counts as kept.
        val kept = model?.let { scan ->
            DuplicateScanSession.reviewGroups(scanId).flatten()
                .filter { it.fingerprint.key in scan.keeps }.map { it.media.id }.toSet()
        }.orEmpty()
        // A missing model or state counts as busy, so Keep stays disabled until the scan is idle.
        val busy = model?.state?.value?.let { it.busy || it.running } ?: true
        slots.forEach { slot ->
            val keep = slot.item.id in kept
            slot.keep.isEnabled = !readOnly && !busy
            slot.keep.isCheckable = true
            slot.keep.isChecked = keep
            slot.keep.text = if (keep) "Kept" else "Keep"
        }
    }

    /**
     * Shares the "compare." prefix that onCreate uses to drop restored panes.
     */
    private fun tag(slot: DuplicateCompareSlider.Slot) = "compare.${slot.container}"

    /** The players of the panes on the settled page. */
    private fun players() = shown.mapNotNull { (supportFragmentManager.findFragmentByTag(tag(it)) as? PaneMediaViewerFragment)?.ui?.playerView?.player }

    private fun moveGroup(direction: Int) {
        // The viewed-groups count from this intent is passed on one higher.
        DuplicateGroupNavigation.move(
            this, scanId, items.map { it.id }.toSet(), direction, readOnly,
            intent.getIntExtra("compareGroupsViewed", 1) + 1,
        )
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        DuplicateGroupNavigation.handleWheel(event, ::moveGroup) || super.dispatchGenericMotionEvent(event)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Skipped when onCreate finished early and no slider exists.
        if (::slider.isInitialized) outState.putInt(STATE_PAGE, slider.currentPage())
    }

    companion object {
        private const val EXTRA_SCAN = "compareScanId"
        private const val EXTRA_ITEMS = "duplicateItems"
        private const val EXTRA_READ_ONLY = "compareReadOnly"
        private const val STATE_PAGE = "compare.page"

        fun createIntent(context: Context, scanId: Long, items: List<MediaItemObj>, readOnly: Boolean): Intent =
            Intent(context, DuplicateCompareActivity::class.java)
                .putExtra(EXTRA_SCAN, scanId)
                .putParcelableArrayListExtra(EXTRA_ITEMS, ArrayList(items))
                .putExtra(EXTRA_READ_ONLY, readOnly)
    }
}
