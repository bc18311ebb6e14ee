/*
 * Sorts folders so that those holding a collection JSON export come before all others. This
 * applies only when favorites data is present; otherwise every folder gets the same rank.
 */
package app.iso.gk.notes

import java.io.File
import kotlin.comparisons.compareValues
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class ReconcileOrderComparator(private val favorites: FavoritesSyncData?, private val scope: CoroutineScope) : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.rank(), b.rank())
    /**
     * Rank 0 sorts before rank 1. A null favorites gives every file rank 1, so compare returns 0
     * for every pair.
     */
    private fun File.rank(): Int = if (favorites == null || !hasCollection(scope)) 1 else 0
    // True when the folder holds a small, non-linked JSON export whose data entity is a collection
    private fun File.hasCollection(scope: CoroutineScope): Boolean = (listFiles() ?: emptyArray()).any { file ->
        file.extension == "json" && file.length() <= 16777216L && file.canonicalFile == file.absoluteFile &&
            scope.runCatching { JSONObject(file.readText()).getJSONObject("data").optString("entity") == "collection" }.getOrDefault(false)
    }
}
