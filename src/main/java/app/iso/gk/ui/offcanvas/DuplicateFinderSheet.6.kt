package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.custom.MediaFastScrollView
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.utils.ExpandedHeaderActions
import app.obvoto.shared.screens.DuplicateResultsActions
import app.obvoto.shared.screens.DuplicateResultsHeader
import app.obvoto.shared.screens.DuplicateScanTotals
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

class DuplicateFinderSheet : BottomSheetDialogFragment() {
    /**
     * These states are read by the shared header and action composables; assigning new values
     * recomposes them.
     */
    private val scanTitle = mutableStateOf("Searching")
    private val scanTotals = mutableStateOf(DuplicateScanTotals())
    private val showStopAction = mutableStateOf(true)
    private val showPauseAction = mutableStateOf(true)
    private lateinit var status: TextView
    private lateinit var qualityButton: MaterialButton
    private lateinit var matchingInfo: TextView
    private lateinit var allowancePro: Button
    private lateinit var cancel: Button
    private lateinit var pause: Button
    private lateinit var scanAgain: Button
    private lateinit var close: Button
    private lateinit var done: Button
    private lateinit var review: Button
    private lateinit var resultList: RecyclerView
    private lateinit var resultsFooter: View
    private lateinit var resultAds: GridNativeAds
    /**
     * The adapters belong to the fragment instance, not to the view, so they are created once and
     * reattached whenever the view is rebuilt.
     */
    private val batchStrip = sharedResultRow()
    private val resultsHeading = sharedResultRow()
    private val rows = resultRows()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val page =
            LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), dp(8), dp(12), dp(16))
            }
        val outer =
            LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
            }
        val footer =
            LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, dp(12), dp(16))
            }
        val typedValue = TypedValue()
        // If actionBarSize does not resolve in the theme, the toolbar falls back to 56dp, which is
        // 112px at density 2.
        val toolbarHeight =
            if (requireContext().theme.resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
                TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
            } else {
                dp(56)
            }
        val toolbar =
            com.google.android.material.appbar.MaterialToolbar(requireContext()).apply {
                id = R.id.toolbar
                ExpandedHeaderActions.applyPageBackground(this)
                setNavigationIcon(R.drawable.ic_go_back)
                setNavigationContentDescription("Back")
                setNavigationOnClickListener { finishMinimize() }
                menu.add("New duplicate scan").apply {
                    setIcon(R.drawable.ic_plus)
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    icon?.setTint(
                        MaterialColors.getColor(
                            requireContext(),
                            R.attr.colorOnSurface,
                            0xFFFFFFFF.toInt()
                        )
                    )
                    setOnMenuItemClickListener {
                        // The tag check keeps repeated taps from stacking a second folders sheet
                        // while one is already registered under "duplicate-folders".
                        if (parentFragmentManager.findFragmentByTag("duplicate-folders") == null) {
                            DuplicateFoldersSheet().show(
                                parentFragmentManager,
                                "duplicate-folders"
                            )
                        }
                        // Returning true marks the menu click as handled.
                        true
                    }
                }
                addView(
                    ComposeView(context).apply {
                        // The composition is released when the view tree's lifecycle is destroyed,
                        // not on every detach, so the header survives temporary detaches.
                        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                        setContent {
                            SharedAndroidTheme(this) {
                                DuplicateResultsHeader(
                                    scanTitle.value,
                                    scanTotals.value,
                                    ::onRefresh,
                                    Modifier.fillMaxWidth()
                                )
                            }
                        }
                    },
                    Toolbar.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL)
                )
            }
        outer.addView(toolbar, LinearLayout.LayoutParams(-1, toolbarHeight))
        // A zero height with weight 1 lets the page fill whatever space remains between the
        // toolbar and the footer.
        outer.addView(page, LinearLayout.LayoutParams(-1, 0, 1f))
        outer.addView(footer, LinearLayout.LayoutParams(-1, -2))
        status =
            text("").apply {
                // The shared header owns heading, summary, and refresh; Android keeps scanner status separate.
                setPadding(dp(12), dp(8), dp(12), dp(8))
                background = resultPanel()
            }
        page.addView(status)
        matchingInfo = text("", 12f).apply { page.addView(this) }
        qualityButton =
            button("Analyze quality (optional)") { onQualityAction() }
                .also(page::addView)
        resultAds =
            GridNativeAds(requireContext(), AdPlacement.DUPLICATE_RESULTS) { onAdLoaded() }
        resultList =
            RecyclerView(requireContext()).apply {
                id = R.id.recyclerView
                layoutManager = LinearLayoutManager(context)
                itemAnimator = null
                // The list shows the three adapters in this order: batch strip, then heading, then
                // result rows.
                adapter = ConcatAdapter(batchStrip, resultsHeading, rows)
                // Lift the footer while the list is scrolled away from its top.
                addOnScrollListener(
                    object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            // Any scroll offset above zero means the list has left its top, and
                            // the footer gets 8dp of elevation. At density 2.75 that is 22px; back
                            // at the top it drops to 0.
                            footer.elevation =
                                if (recyclerView.computeVerticalScrollOffset() > 0) {
                                    8f * footer.resources.displayMetrics.density
                                } else {
                                    0f
                                }
                        }
                    }
                )
            }
        // Keep the position control on the right edge of the list.
        page.addView(
            FrameLayout(requireContext()).apply {
                addView(resultList, FrameLayout.LayoutParams(-1, -1))
                // The 48dp fast-scroll strip is layered over the right edge of the list, and it
                // stays visible whenever the list can scroll.
                addView(
                    MediaFastScrollView(context).apply { setAlwaysShowWhenScrollable(true) },
                    FrameLayout.LayoutParams(dp(48), -1, Gravity.RIGHT)
                )
            },
            LinearLayout.LayoutParams(-1, 0, 1f)
        )
        allowancePro = button("obvoTo Pro · Coming soon", ::showProFeatureComingSoon).apply {
            contentDescription = "View unlimited duplicate scans with obvoTo Pro"
            // The Pro entry starts hidden.
            visibility = View.GONE
            footer.addView(this, LinearLayout.LayoutParams(-1, -2))
        }
        review = button("Delete") { stopThenReview() }.apply {
            backgroundTintList =
                android.content.res.ColorStateList.valueOf(
                    androidx.core.content.ContextCompat.getColor(requireContext(), R.color.action_delete)
                )
            setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.on_destructive_action))
        }
        cancel = button("Stop") { cancelScan() }.apply {
            backgroundTintList =
                android.content.res.ColorStateList.valueOf(
                    androidx.core.content.ContextCompat.getColor(requireContext(), R.color.action_stop)
                )
            setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.on_destructive_action))
        }
        pause = button("Pause scan") { pauseScan() }
        scanAgain = button("Find duplicates again") { scan() }
        close = button("Close") { finishMinimize() }
        done = button("Done") { markReviewedAndClose() }.apply {
            backgroundTintList = android.content.res.ColorStateList.valueOf(
                MaterialColors.getColor(this, R.attr.colorPrimary)
            )
            setTextColor(MaterialColors.getColor(this, R.attr.colorOnPrimary))
        }
        val completionHelp = text("Done marks reviewed; Close leaves it for later.", 12f).apply {
            gravity = Gravity.CENTER
        }
        footer.addView(
            ComposeView(footer.context).apply {
                tag = "duplicate.shared.results.actions"
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    // Each AndroidView factory hands back a button built above, so the shared
                    // layout hosts these exact instances and the lateinit fields stay the ones on
                    // screen. A View can have only one parent, so each factory must not run again
                    // while an earlier host still holds its view.
                    DuplicateResultsActions(
                        showStop = showStopAction.value,
                        showPause = showPauseAction.value,
                        stop = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { cancel },
                                modifier = modifier
                            )
                        },
                        pause = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { pause },
                                modifier = modifier
                            )
                        },
                        reviewAgain = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { scanAgain },
                                modifier = modifier
                            )
                        },
                        review = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { review },
                                modifier = modifier
                            )
                        },
                        close = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { close },
                                modifier = modifier
                            )
                        },
                        reviewed = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { done },
                                modifier = modifier
                            )
                        },
                        completionHelp = { modifier ->
                            androidx.compose.ui.viewinterop.AndroidView(
                                factory = { completionHelp },
                                modifier = modifier
                            )
                        }
                    )
                }
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        // The footer is kept in a field so later code can reach it after this method returns.
        resultsFooter = footer
        // The bottom system-bar inset becomes bottom padding on the whole sheet, which keeps the
        // footer buttons above the navigation bar. The insets are returned unconsumed, so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(outer) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(bottom = bars.bottom)
            insets
        }
        return outer
    }
}
