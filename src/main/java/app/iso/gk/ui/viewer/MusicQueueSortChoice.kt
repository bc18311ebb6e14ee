package app.iso.gk.ui.viewer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * Bundles the queue sheet's shared refs and states so a call taking one Int can be passed as a
 * plain (Int) -> Unit, the sort chooser's callback. All the work happens in applySortChoice.
 */
internal class MusicQueueSortChoice(
    val renderedSourceRevision: Ref.IntRef,
    val moving: Ref.BooleanRef,
    val positions: Ref.ObjectRef<List<Int>>,
    val source: MusicQueueUi.Songs,
    val adRows: SongSheetAdRows,
    val ads: GridNativeAds,
    val sort: Ref.IntRef,
    val count: Int?,
    val countLimit: Int?,
    val query: MutableState<String>,
    val entries: MutableState<List<MusicQueueUi.Entry>>,
    val revision: MutableIntState,
    val emptyVisible: MutableState<Boolean>,
    val countText: MutableState<String>,
    val sorting: MutableState<Boolean>
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        MusicQueueUi.applySortChoice(renderedSourceRevision, moving, positions, source, adRows, ads, sort, count, countLimit, query, entries, revision, emptyVisible, countText, sorting, i)
    }
}
