package app.iso.gk.ui.viewer

import androidx.fragment.app.FragmentActivity
import app.iso.gk.model.Album
import kotlin.jvm.internal.Ref

/** Forwards a string result of the album sheet to [MusicAlbumSheet] together with its captured state. */
private class MusicAlbumSheetLambda21(
    val activity: FragmentActivity,
    val albums: Ref.ObjectRef<List<Album>>,
    val loading: Ref.BooleanRef,
    val shown: Ref.ObjectRef<List<Album>>,
    val albumsByKey: Ref.ObjectRef<Map<String, Album>>,
    val status: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The Ref cells are shared, so the handler reads the albums and flags as they are when the
        // result arrives, not when captured.
        MusicAlbumSheet.onShowResult(activity, albums, loading, shown, albumsByKey, status, value)
    }
}
