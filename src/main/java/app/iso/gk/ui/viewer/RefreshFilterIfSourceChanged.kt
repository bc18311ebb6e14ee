/*
 * Effect body that re-runs the queue filter only when the source revision captured at composition
 * differs from the last rendered one. For example, a captured 4 against a rendered 3 calls
 * showFilter with the shared sort, query, ad rows, and the entries, count-text and empty-state
 * holders. A captured 3 against a rendered 3 does nothing.
 */
package app.iso.gk.ui.viewer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class RefreshFilterIfSourceChanged(
    private val sourceRevision: Int,
    private val renderedSourceRevision: Ref.IntRef,
    private val moving: Ref.BooleanRef,
    private val positions: Ref.ObjectRef<List<Int>>,
    private val source: MusicQueueUi.Songs,
    private val sort: Ref.IntRef,
    private val adRows: SongSheetAdRows,
    private val ads: GridNativeAds,
    private val count: Int?,
    private val countLimit: Int?,
    private val query: MutableState<String>,
    private val entries: MutableState<List<MusicQueueUi.Entry>>,
    private val revision: MutableIntState,
    private val emptyVisible: MutableState<Boolean>,
    private val countText: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Re-run the filter only when the source changed since the last render; the last filter argument keeps its default.
        if (sourceRevision != renderedSourceRevision.element) {
            MusicQueueUi.showFilter(moving, positions, source, sort, adRows, ads, renderedSourceRevision, count, countLimit, query, entries, revision, emptyVisible, countText)
        }
    }
}
