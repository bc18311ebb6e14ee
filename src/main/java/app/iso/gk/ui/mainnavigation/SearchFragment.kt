/*
 * Provides a search screen over the library media: text typed into a Compose input replaces the
 * layout's original search view, and every edit reruns a filter over the active profile's media.
 * refreshResults is the single path that turns the query, the shared view model's media and the
 * profile authorization into adapter rows and an empty-state message. Filtering runs off the main
 * thread in one cancellable job held in matching, so a newer query or a teardown stops the older
 * search. The query survives recreation through the saved-instance bundle.
 */
package app.iso.gk.ui.mainnavigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.utils.DateSearchQuery
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.viewmodel.LibraryViewModel
import app.obvoto.shared.controls.BrowseSearchInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Collects search input and queries items.
 *
 * No images will be loaded if query is empty
 *
 * Search in name, day month year, month year and year
 */
class SearchFragment : Fragment() {
    /**
     * Set in onCreateView, so any use before that view exists fails.
     */
    private lateinit var binding: LayoutLibraryBinding
    private lateinit var emptyState: SharedBrowserEmptyState

    /**
     * Lazy because the activity's application is only reachable once the fragment is attached.
     */
    private val viewModel: LibraryViewModel by lazy {
        (requireActivity().application as App).libraryViewModel
    }

    // Use the library adapter for image
    private val adapter by lazy {
        LibraryAdapter(requireActivity())
    }

    /**
     * Compose state, so writes from updateQuery or the saved bundle recompose the input
     * automatically.
     */
    private var query by mutableStateOf("")
    /**
     * Stays empty when nrMedias emits null, which makes the placeholder fall back to the generic
     * search text.
     */
    private var hint by mutableStateOf("")
    private var collection: SharedAndroidBrowseCollection? = null
    /**
     * The only live search; refreshResults cancels it before starting another, and so does
     * onDestroyView.
     */
    private var matching: Job? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        binding = LayoutLibraryBinding.inflate(inflater, container, false)

        ExpandedHeaderActions.configureScrolling(binding.collapsingToolbar)
        binding.collapsingToolbar.title = getString(R.string.search)

        emptyState =
                SharedBrowserEmptyState(
                        binding.layoutNoData,
                        R.drawable.ic_search,
                        getString(R.string.no_search)
                )

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restored before the input is composed, so the first composition already shows the saved
        // text.
        query = savedInstanceState?.getString("query") ?: query

        collection =
                installSharedMediaCollection(
                        binding = binding,
                        adapter = adapter,
                        scope = viewLifecycleOwner.lifecycleScope,
                        target = SettingsSortTarget.LIBRARY,
                        loopKey = null,
                        viewTag = "shared.search.collection",
                        passes = 1,
                        firstIndex = 0,
                        firstOffset = 0,
                        onScroll = {},
                        onRowsChanged = {},
                        interactionEnabled = { true }
                )

        // Keep the adapter below an input owned by the Compose renderer.
        val legacyInput = binding.searchView
        // The Compose input takes the old view's index and layout params, so the surrounding
        // layout stays the same.
        val parent = legacyInput.parent as ViewGroup
        val index = parent.indexOfChild(legacyInput)
        val layoutParams = legacyInput.layoutParams
        parent.removeView(legacyInput)
        val inputView =
                ComposeView(view.context).apply {
                    // Reuses the removed view's id, so lookups of R.id.searchView now find this
                    // input.
                    id = R.id.searchView
                    tag = "shared.search.input"
                    // The composition is disposed with the view tree's lifecycle, not the
                    // fragment's.
                    setViewCompositionStrategy(
                            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                    )
                    setContent {
                        SharedAndroidTheme(this) {
                            BrowseSearchInput(
                                    query = query,
                                    onQueryChange = ::updateQuery,
                                    placeholder = hint.ifEmpty { getString(R.string.search_query) },
                                    {
                                        Icon(
                                                painterResource(R.drawable.ic_search),
                                                contentDescription = null
                                        )
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = getString(R.string.search),
                                    false,
                                    onFocusChange = { focused ->
                                        if (focused || query.isEmpty()) {
                                            // Focusing collapses the bar (setExpanded(false));
                                            // losing focus re-expands it only with an empty query,
                                            // so a query like "cat" keeps the bar collapsed.
                                            binding.appBar.setExpanded(!focused, true)
                                        }
                                    }
                            )
                        }
                    }
                }
        parent.addView(inputView, index, layoutParams)

        // Every change to the shared media list reruns the current query so results stay in step
        // with the library.
        viewModel.mediaItems.observe(viewLifecycleOwner) {
            viewModel.nrMedia
            refreshResults()
        }

        viewModel.nrMedias.observe(viewLifecycleOwner) {
            hint = it ?: ""
        }
    }

    /**
     * Runs again on resume, so the list matches whichever profile and authorization are current at
     * that point.
     */
    override fun onResume() {
        super.onResume()
        refreshResults()
    }

    private fun updateQuery(value: String) {
        query = value
        refreshResults()
    }

    private fun refreshResults() {
        // Stops the previous filter; withContext throws on cancellation, so a superseded search
        // never submits its rows.
        matching?.cancel()
        val context = requireContext()
        val profile = GalleryProfiles.active(context).id
        val source =
                if (ProfileSecurity.authorized(context, profile)) {
                    // An unauthorized profile gets an empty source, which leads to the no_search
                    // message and no rows.
                    GalleryProfiles.media(context, viewModel.mediaItems.value ?: emptyList())
                } else {
                    emptyList()
                }
        // Taken as a snapshot so the background filter uses one fixed string even if the state
        // changes mid-run.
        val current = query
        // Dates are compared only while the query's letters can still name a month.
        val dates = DateSearchQuery.canMatch(current, DateSearchQuery.months())
        matching =
                viewLifecycleOwner.lifecycleScope.launch {
                    val matched =
                            if (current.isEmpty()) {
                                emptyList()
                            } else {
                                withContext(Dispatchers.Default) {
                                    source.filter {
                                        // Checks for cancellation on each item, so a long filter
                                        // stops soon after a newer query arrives.
                                        ensureActive()
                                        it.matchesSearch(current, dates)
                                    }
                                }
                            }
                    // Checked again after the filter because the active profile or its
                    // authorization may have changed while filtering ran.
                    if (GalleryProfiles.active(context).id == profile &&
                                    ProfileSecurity.authorized(context, profile)
                    ) {
                        adapter.submitList(matched)

                        // Update empty state from profile-scoped media before query filtering.
                        emptyState.message =
                                getString(
                                        if (source.isEmpty()) {
                                            R.string.no_search
                                        } else {
                                            R.string.no_search_results
                                        }
                                )
                        // Example: 10 source items and query "" leads to GONE; query "xyz" with no
                        // match leads to VISIBLE with no_search_results; an empty source always
                        // leads to VISIBLE with no_search.
                        binding.layoutNoData.root.visibility =
                                if (matched.isNotEmpty() || (current.length <= 0 && source.isNotEmpty())) {
                                    View.GONE
                                } else {
                                    View.VISIBLE
                                }
                    } else {
                        // A changed profile or lost authorization clears the list instead of
                        // showing the other profile's matches.
                        adapter.submitList(emptyList())
                    }
                }
    }

    /**
     * Case-insensitive substring match on the name or, with [dates], any of the three date strings.
     */
    private fun MediaItemObj.matchesSearch(text: String, dates: Boolean): Boolean =
            name.contains(text, ignoreCase = true) || dates && (
                    dayMonthYear.contains(text, ignoreCase = true) ||
                    monthYear.contains(text, ignoreCase = true) ||
                    year.contains(text, ignoreCase = true))

    override fun onSaveInstanceState(outState: Bundle) {
        // Written under the same "query" key that onViewCreated reads back.
        outState.putString("query", query)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Cancelled before the collection closes, so no pending search touches the adapter or
        // binding after the view is gone.
        matching?.cancel()
        collection?.close()
        collection = null
        super.onDestroyView()
    }
}
