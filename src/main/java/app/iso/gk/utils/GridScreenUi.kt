/*
 * Updates grid-screen views: the search button and counts, the photo, music and video header
 * filters, and view-type reloads. `observeViewType` gives a `RecyclerViewScale` on a supported
 * target pinch access to the saved layout through `SettingsSharedPrefs`, keyed per album for an
 * opened album. It also listens for a view-type change result on the activity's fragment manager.
 * Both paths call the caller's `refresh` and then request a layout pass.
 */
package app.iso.gk.utils

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.ui.custom.RecyclerViewScale

object GridScreenUi {
    fun renderSearchChrome(
        counts: View,
        button: ImageView,
        expanded: Boolean,
        alphabet: AlphabetSearchStrip?
    ) {
        // The alphabet strip is optional. While search is expanded, the counts are hidden and the
        // button becomes a close icon with a matching label.
        alphabet?.render(expanded)
        counts.visibility = if (expanded) View.GONE else View.VISIBLE
        button.contentDescription = button.context.getString(
            if (expanded) R.string.close else R.string.search
        )
        button.setImageResource(
            if (expanded) R.drawable.ic_close else R.drawable.ic_search
        )
    }

    // Media type values: 1 = photos, 2 = music, 3 = videos
    fun renderMediaFilters(binding: LayoutLibraryBinding, type: Int?) {
        binding.layoutHeaderPhotos.isSelected = type == 1
        binding.layoutHeaderVideos.isSelected = type == 3
        binding.layoutHeaderMusic.isSelected = type == 2
        // Each header's icon and count follow the same active flag as its layout's selection, so a
        // null type clears all three.
        setHeaderFilterActive(
            binding.imgHeaderMusic,
            binding.txtHeaderMusicCount,
            type == 2
        )
        setHeaderFilterActive(
            binding.imgHeaderPhoto,
            binding.txtHeaderPhotoCount,
            type == 1
        )
        setHeaderFilterActive(
            binding.imgHeaderVideo,
            binding.txtHeaderVideoCount,
            type == 3
        )
    }

    fun observeViewType(
        fragment: Fragment,
        recycler: RecyclerView,
        albumKey: (() -> String?)? = null,
        refresh: () -> Unit
    ) {
        if (recycler is RecyclerViewScale &&
            GridColumnTransition.supports(recycler.settingsTarget)
        ) {
            // The target is captured once, and both lambdas below use this value rather than
            // rereading `settingsTarget`.
            val target = recycler.settingsTarget
            recycler.enableLayoutPinch(
                {
                    // For an opened album the key comes from `albumKey`, which is null when the
                    // caller gave no lambda.
                    if (target == SettingsSortTarget.OPENED_ALBUM) {
                        SettingsSharedPrefs.getAlbumViewType(
                            albumKey?.invoke(),
                            recycler.context
                        )
                    } else {
                        SettingsSharedPrefs.getLibraryViewType(target, recycler.context)
                    }
                },
                { layout ->
                    if (target == SettingsSortTarget.OPENED_ALBUM) {
                        SettingsSharedPrefs.setAlbumViewType(
                            albumKey?.invoke(),
                            layout,
                            false,
                            recycler.context
                        )
                    } else {
                        SettingsSharedPrefs.setLibraryViewType(
                            target,
                            layout,
                            recycler.context
                        )
                    }
                    // The new layout is saved before `refresh` runs, and `requestLayout` then
                    // re-measures the list.
                    refresh()
                    recycler.requestLayout()
                }
            )
        }

        // Needs an attached fragment with a live view, because `viewLifecycleOwner` throws
        // otherwise. The listener is removed when the view is destroyed, and registering the same
        // key again replaces an earlier listener.
        fragment.requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasViewTypeChanged",
            fragment.viewLifecycleOwner
        ) { _, _ ->
            refresh()
            recycler.requestLayout()
        }
    }
}
