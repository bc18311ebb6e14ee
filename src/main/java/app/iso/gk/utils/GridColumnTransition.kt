/*
 * Sets the column limits for grid screens by settings target and turns a pinch step into a new
 * layout and column count. Albums, library and opened-album targets are the wide ones: their live
 * maximum depends on the width in dp, and their stored maximum is 10. Every other target is capped
 * at 8. `next` hands its arguments to the shared `BrowseColumnTransition` and rewraps the result
 * as a local `Change`, returning null whenever the shared call does.
 */
package app.iso.gk.utils

import android.content.Context
import app.obvoto.shared.gestures.BrowseColumnRange
import app.obvoto.shared.gestures.BrowseColumnTransition
import app.obvoto.shared.gestures.GalleryColumnDefaults

object GridColumnTransition {
    const val STANDARD_MAX = 8
    const val WIDE_MAX = 10

    fun hasWideMediaColumns(target: SettingsSortTarget): Boolean =
        target == SettingsSortTarget.ALBUMS ||
            target == SettingsSortTarget.LIBRARY ||
            target == SettingsSortTarget.OPENED_ALBUM

    fun maximum(
        target: SettingsSortTarget,
        widthDp: Int
    ): Int = if (hasWideMediaColumns(target)) {
        BrowseColumnRange.maximum(widthDp)
    } else {
        STANDARD_MAX
    }

    /**
     * The cover-screen case applies only to wide targets, and `landscape` falls back to the window
     * check when the caller does not pass it.
     */
    fun displayMaximum(
        target: SettingsSortTarget,
        context: Context,
        ordinaryMaximum: Int,
        landscape: Boolean = WindowLayoutUtil.shouldUseLandscapeColumns(context)
    ): Int = GalleryColumnDefaults.maximum(
        hasWideMediaColumns(target) && FoldCoverColumns.isCover(context),
        landscape,
        ordinaryMaximum
    )

    fun storedMaximum(target: SettingsSortTarget): Int =
        if (hasWideMediaColumns(target)) WIDE_MAX else STANDARD_MAX

    /**
     * These six targets accept pinch layout changes. FAVORITES, RECYCLE_BIN and FILES are among
     * them but still get the 8-column cap from `maximum`.
     */
    fun supports(target: SettingsSortTarget): Boolean =
        target in setOf(
            SettingsSortTarget.ALBUMS,
            SettingsSortTarget.OPENED_ALBUM,
            SettingsSortTarget.LIBRARY,
            SettingsSortTarget.FAVORITES,
            SettingsSortTarget.RECYCLE_BIN,
            SettingsSortTarget.FILES
        )

    fun next(
        layout: LibraryViewType,
        columns: Int,
        step: Int,
        max: Int = STANDARD_MAX,
        minGrid: Int = 1
    ): Change? = BrowseColumnTransition.next(layout, columns, step, max, minGrid)?.let {
        Change(it.layout, it.columns)
    }

    data class Change(
        val layout: LibraryViewType,
        val columns: Int
    )
}
