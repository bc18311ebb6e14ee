/*
 * Keeps the latest published list of media items and opens a duplicate-finder sheet over either
 * that list or a passed-in selection. publish drops repeated entries, keyed by URI string or by
 * "id:" plus the id when the URI is null. publishDistinct stores the list unchanged. invalidate
 * clears the list, so open shows a wait toast until the next publish. open needs at least two
 * items and builds a scope title from the query and letters.
 */
package app.iso.gk.utils

import android.widget.Toast
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.offcanvas.DuplicateFinderSheet
import java.text.NumberFormat

/**
 * Holds the published result snapshot that a duplicate scan can be scoped to.
 * Items are de-duplicated by URI, or by id when no URI is known.
 */
class SearchDuplicateScope {
    /**
     * Null means no snapshot yet, which open treats differently from an empty list.
     */
    private var results: List<MediaItemObj>? = null

    fun invalidate() {
        results = null
    }

    fun publish(items: List<MediaItemObj>) {
        val seen = HashSet<String>()
        // The first item for each key is kept, because HashSet.add returns false for a key already
        // seen.
        results = items.filter { item ->
            seen.add(item.uri?.toString() ?: "id:${item.id}")
        }
    }
    fun publishDistinct(items: List<MediaItemObj>) { results = items }

    fun open(
        fragment: Fragment,
        title: String,
        query: String,
        letters: Set<String>,
        searching: Boolean,
        selected: List<MediaItemObj>? = null
    ) {
        // A non-null selection wins over the snapshot even when it is empty, and it is
        // de-duplicated with the same key.
        val source = selected?.let { rows ->
            val seen = HashSet<String>()
            rows.filter { row -> seen.add(row.uri?.toString() ?: "id:${row.id}") }
        } ?: results
        if (source == null) {
            Toast.makeText(
                fragment.requireContext(),
                R.string.search_results_wait,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (source.size < 2) {
            Toast.makeText(
                fragment.requireContext(),
                R.string.search_duplicates_minimum,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Example: query " cat " with letters {A, B} gives "cat · A, B"; a blank query and no
        // letters give an empty string.
        val description = listOf(
            query.trim().takeIf { it.isNotEmpty() },
            letters.takeIf { it.isNotEmpty() }?.joinToString(", ")
        ).filterNotNull().joinToString(" \u00B7 ")
        // Counts use the locale's integer grouping, so 1234 may show as "1,234".
        val scopeTitle = when {
            selected != null -> {
                val count = NumberFormat.getIntegerInstance().format(source.size.toLong())
                fragment.getString(R.string.duplicate_selected_scope, title, count)
            }
            searching -> {
                val count = NumberFormat.getIntegerInstance().format(source.size.toLong())
                "$title \u00B7 " + fragment.getString(
                    R.string.search_duplicates_scope,
                    description,
                    count
                )
            }
            else -> title
        }
        DuplicateFinderSheet.open(fragment, source, scopeTitle)
    }
}
