/*
 * Lists duplicate scans from DuplicateScanSession in a RecyclerView below a Compose header. Every
 * change or progress update from the session's LiveData calls render. render recounts the
 * top-level scans for three categories, filters them to this fragment's section, sorts them with
 * order and submits ScanRow values to the adapter, which diffs them against the previous rows.
 * Without a section argument, the header adds the tab title, a history link, a button that runs
 * the finder on the whole library, and category rows that open a section sheet. With a section
 * argument, the header stays empty. Tapping a scan selects it in the session and shows the finder
 * sheet.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.ui.DuplicateHistoryActivity
import app.iso.gk.ui.offcanvas.DuplicateFinderSheet
import app.iso.gk.ui.offcanvas.DuplicateScanSectionSheet
import app.iso.gk.utils.DuplicateActivityStatus
import app.iso.gk.utils.DuplicateScanSession
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.screens.DuplicateOverviewCategoryLayout
import app.obvoto.shared.screens.DuplicateOverviewScanCardLayout

/**
 * The Duplicates tab: finds duplicates in the library and lists the scans, running ones first.
 * With a "section" argument (running, review, completed) it lists only that section's scans, as
 * the section sheet shows them.
 */
class DuplicateActivityFragment : Fragment() {
    /** One scan as the list shows it; equal rows are not rebound. */
    data class ScanRow(
        val id: Long,
        val title: String,
        val status: String,
        val running: Boolean,
        val progress: Float?,
        val matches: Int,
    )

    /**
     * Read from the arguments on every access; null means the full tab rather than a section
     * sheet.
     */
    private val section get() = arguments?.getString("section")
    /**
     * Compose state holding the running, review and completed counts, in that order. render writes
     * it and the header recomposes.
     */
    private val counts = mutableStateOf(Triple(0, 0, 0))
    /**
     * Created with the fragment, so it outlives each view and keeps the last submitted rows to
     * diff against.
     */
    private val adapter = ScanAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val header = ComposeView(context).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, which ties
            // it to the fragment's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { Overview() }
        }
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@DuplicateActivityFragment.adapter
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(header, LinearLayout.LayoutParams(-1, -2))
            // A height of 0 with weight 1 lets the list fill the space left below the header.
            addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
            // The main screen is laid out edge to edge, so the tab pads itself below the status bar.
            if (section == null) ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
                // The insets are returned as received, so child views still get them.
                insets
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both observers are bound to viewLifecycleOwner and stop with the view. The direct render
        // call draws the state that already exists.
        DuplicateScanSession.changes.observe(viewLifecycleOwner) { render() }
        DuplicateScanSession.progress.observe(viewLifecycleOwner) { render() }
        render()
    }

    /**
     * These section names match the ones Category passes to the section sheet; an absent or
     * unknown section matches every scan.
     */
    private fun inSection(request: DuplicateScanSession.Request) = when (section) {
        "running" -> isRunningScan(request) || DuplicateScanSession.isWaiting(request)
        "review" -> DuplicateScanSession.needsAttention(request)
        "completed" -> request.finished && !DuplicateScanSession.hasUnresolvedMatches(request)
        else -> true
    }

    private fun render() {
        // Only top-level scans, those whose parentId is null, are counted and listed.
        val scans = DuplicateScanSession.all().filter { it.parentId == null }
        // The counts use the same tests as inSection, so each category's number equals the rows
        // its section sheet lists. A scan can fall into more than one category.
        counts.value = Triple(
            scans.count { isRunningScan(it) || DuplicateScanSession.isWaiting(it) },
            scans.count(DuplicateScanSession::needsAttention),
            scans.count { it.finished && !DuplicateScanSession.hasUnresolvedMatches(it) },
        )
        // Sorted with order after the section filter. Each row's state is read once at the moment
        // render runs.
        adapter.submit(scans.filter(::inSection).sortedWith(order).map { request ->
            val state = request.model.state.value
            val running = isRunningScan(request)
            // The status text is the label plus progress while running, or the number of duplicate
            // sets once finished; a scan with no state yet reads Waiting. For example, 40 of 200
            // scanned gives " · 40 of 200" and progress 0.2. When scanTotal is 0 the progress is
            // null, so no bar is drawn.
            ScanRow(
                request.id,
                request.label,
                state?.let {
                    DuplicateActivityStatus.label(it, request.started) + when {
                        running -> " · ${it.scanned} of ${it.scanTotal}"
                        request.finished -> " · ${it.matchCount} duplicate sets"
                        else -> ""
                    }
                } ?: "Waiting",
                running,
                state?.takeIf { running && it.scanTotal > 0 }?.let { it.scanned.toFloat() / it.scanTotal },
                state?.matchCount ?: 0,
            )
        })
    }

    private fun openScan(id: Long) {
        DuplicateScanSession.select(id)
        val manager = requireActivity().supportFragmentManager
        // The scan is selected even when a finder sheet is already open. A new sheet is shown only
        // if none with this tag exists and the state is not saved, because showing a dialog after
        // state is saved throws.
        if (!manager.isStateSaved && manager.findFragmentByTag("duplicate-finder") == null) DuplicateFinderSheet().show(manager, "duplicate-finder")
    }

    @Composable
    private fun Overview() {
        Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            if (section == null) {
                ScreenHeader("Duplicates", androidx.compose.material3.MaterialTheme.typography.titleLarge) {
                    HeaderAction("History", { startActivity(Intent(requireContext(), DuplicateHistoryActivity::class.java)) }) {
                        Icon(painterResource(R.drawable.ic_duplicates), null, Modifier.size(24.dp))
                    }
                }
                TextButton({
                    // The finder gets the library's current items, or an empty list if none have
                    // loaded yet.
                    val library = (requireActivity().application as App).libraryViewModel.mediaItems.value.orEmpty()
                    DuplicateFinderSheet.open(this@DuplicateActivityFragment, library, getString(R.string.library))
                }) { Text("Find duplicates in Library") }
                // Unpacked in the order render wrote them: running, review, completed.
                val (running, review, completed) = counts.value
                Category("Running and waiting", running, "running")
                Category("Needs review", review, "review")
                Category("Completed", completed, "completed")
            }
        }
    }

    @Composable
    private fun Category(title: String, count: Int, name: String) {
        // The section sheet is shown with childFragmentManager, so it belongs to this fragment.
        DuplicateOverviewCategoryLayout(
            Modifier.clickable { DuplicateScanSectionSheet.create(name).show(childFragmentManager, "duplicate-section") },
            icon = { Icon(painterResource(R.drawable.ic_duplicates), null) },
            title = { Text(title) },
            subtitle = {},
            count = { Text(count.toString()) },
            arrow = { Text("›") },
        )
    }

    private inner class ScanAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var rows = emptyList<ScanRow>()

        /**
         * The diff between the old and new rows runs on the calling thread before rows is
         * replaced. Dispatching afterwards updates only the rows that were changed, added or
         * removed.
         */
        fun submit(next: List<ScanRow>) {
            val diff = DiffUtil.calculateDiff(ScanDiffCallback(rows, next))
            rows = next
            diff.dispatchUpdatesTo(this)
        }

        override fun getItemCount() = rows.size

        /**
         * Each holder is a bare full-width ComposeView; its content is set when it is bound.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            ComposeView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(-1, -2)
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            }
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            (holder.itemView as ComposeView).setContent {
                DuplicateOverviewScanCardLayout(
                    Modifier.clickable { openScan(row.id) }.padding(16.dp),
                    title = { Text(row.title) },
                    status = { Text(row.status) },
                    actions = {},
                    progress = row.progress?.let { value -> { LinearProgressIndicator({ value }, Modifier.fillMaxWidth()) } },
                    message = {},
                    retry = {},
                    totals = { if (row.matches > 0) Text("${row.matches} matches") },
                )
            }
        }
    }

    companion object {
        /** Running and not paused: the scans the bottom bar animates for. */
        fun isRunningScan(request: DuplicateScanSession.Request): Boolean =
            request.model.state.value?.let { it.running && !it.paused } == true

        /**
         * The comparators are joined with then, so each later one only breaks ties left by the
         * ones before it. ThenByCompletedAtComparator and ThenByIdDescendingComparator wrap that
         * chain. RunningScanComparator receives this companion object, which holds isRunningScan.
         */
        private val order: Comparator<DuplicateScanSession.Request> = ThenByIdDescendingComparator(
            ThenByCompletedAtComparator(
                RunningScanComparator(DuplicateActivityFragment)
                    .then(UnresolvedMatchesComparator())
                    .then(DeleteQueuedComparator())
                    .then(LastRunAtDescendingComparator())
            )
        )
    }

}
