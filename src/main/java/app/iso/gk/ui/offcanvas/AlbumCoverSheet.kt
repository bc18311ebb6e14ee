/*
 * Shows a bottom sheet where the user picks cover images for one album folder and saves them
 * through the library view model. choose builds the sheet and stores the folder path and title in
 * its arguments. onViewCreated keeps only that folder's images from the observed media list and
 * seeds the selection once, from saved instance state or from AlbumCoverChoices. The Compose
 * content reads images, selection and saving as snapshot state, so observer updates, toggles and
 * saves redraw the picker and buttons. save sends the numeric ids in a coroutine and dismisses the
 * sheet on success.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.AlbumCoverChoices
import app.iso.gk.utils.setMediaThumbnail
import app.iso.gk.viewmodel.LibraryViewModel
import app.obvoto.shared.screens.AlbumCoverCandidate
import app.obvoto.shared.screens.AlbumCoverPicker
import app.obvoto.shared.screens.canSaveAlbumCover
import app.obvoto.shared.screens.toggleAlbumCover
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.launch

/**
 * Bottom sheet for choosing the cover images of an album.
 */
class AlbumCoverSheet : BottomSheetDialogFragment() {
    /**
     * Only image items whose folderPath equals rootPath, replaced on every observer emission.
     */
    private var images by mutableStateOf<List<MediaItemObj>>(emptyList())
    /**
     * Selected media ids as strings, in the order they were chosen.
     */
    private var selection by mutableStateOf<List<String>>(emptyList())
    /**
     * True once the selection has been seeded, so later observer emissions keep the user's toggles
     * instead of reloading stored choices; plain field because only callbacks read it.
     */
    private var choiceLoaded = false
    /**
     * While true, the picker and the OK button are disabled; Cancel stays usable.
     */
    private var saving by mutableStateOf(false)
    private val library: LibraryViewModel get() = (requireActivity().application as App).libraryViewModel
    /**
     * An empty string when the argument is missing; requireArguments throws if the sheet has no
     * arguments at all.
     */
    private val rootPath: String get() = requireArguments().getString("root").orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The restored list is de-duplicated and cut to four, and marking it loaded stops
        // onViewCreated from overwriting it with stored choices.
        savedInstanceState?.getStringArrayList(STATE_SELECTED)?.let {
            selection = it.distinct().take(4)
            choiceLoaded = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(inflater.context).apply {
            // Disposes the composition together with the fragment's view, not the fragment itself.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedAndroidTheme(this) {
                    // If two items share an id, the later one wins.
                    val byId = remember(images) { images.associateBy { it.id.toString() } }
                    val candidates = remember(byId) { byId.map { (id, item) -> AlbumCoverCandidate(id, item.nameRaw ?: item.name) } }
                    val screenHeight = LocalConfiguration.current.screenHeightDp
                    // Worked example: an 800dp screen gives min(440, 668) = 440dp, while a 160dp
                    // screen gives min(88, 48) = 48dp because 160 - 132 = 28 is raised to 48.
                    val gridMaxHeight = minOf(screenHeight * .55f, (screenHeight - 132).coerceAtLeast(48).toFloat()).dp
                    Column(
                        modifier = Modifier
                            .nestedScroll(rememberNestedScrollInteropConnection())
                            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(requireArguments().getString("title").orEmpty(), fontSize = 22.sp)
                        Text("${getString(R.string.album_cover_choose)} · ${selection.size}/4")
                        AlbumCoverPicker(
                            candidates = candidates,
                            selectedIds = selection,
                            onToggle = { id ->
                                val next = toggleAlbumCover(selection, id)
                                if (next == selection) Toast.makeText(context, R.string.album_cover_limit, Toast.LENGTH_SHORT).show()
                                selection = next
                            },
                            thumbnail = { id, imageModifier ->
                                val item = byId.getValue(id)
                                AndroidView(
                                    factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
                                    modifier = imageModifier,
                                    onReset = { Glide.with(it).clear(it) },
                                    onRelease = { Glide.with(it.context.applicationContext).clear(it) },
                                    update = { img -> img.setMediaThumbnail(item) }
                                )
                            },
                            modifier = Modifier.fillMaxWidth().height(gridMaxHeight),
                            enabled = !saving,
                            spacing = 2.dp
                        ) { }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Button(onClick = { dismiss() }, modifier = Modifier.weight(1f)) {
                                Text(getString(android.R.string.cancel))
                            }
                            // Requires both no save in progress and a selection that
                            // canSaveAlbumCover accepts.
                            Button(
                                onClick = { save() },
                                modifier = Modifier.weight(1f),
                                enabled = !saving && canSaveAlbumCover(selection)
                            ) {
                                Text(getString(android.R.string.ok))
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so emissions stop when the view is destroyed and resume
        // with a fresh view.
        library.mediaItems.observe(viewLifecycleOwner) {
            images = it.filter { item -> item.folderPath == rootPath && item.isImage }
            if (!choiceLoaded) {
                val byIdentity = images.associateBy { item -> AlbumCoverChoices.identity(item) }
                // Stored identities are matched to current items; those with no matching image are
                // dropped, and the stored order is kept.
                selection = AlbumCoverChoices.load(requireContext(), rootPath)
                    .mapNotNull { identity -> byIdentity[identity]?.id?.toString() }
                choiceLoaded = true
            }
            // Drop selected ids whose images are no longer in this album
            val availableIds = images.mapTo(mutableSetOf()) { item -> item.id.toString() }
            selection = selection.filter { id -> id in availableIds }
        }
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // With skipCollapsed, a downward drag dismisses the sheet instead of stopping at a
            // collapsed height, and the sheet opens fully expanded.
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        // Skipped before seeding, so a restore without the key still loads the stored choices
        // instead of an empty list.
        if (choiceLoaded) out.putStringArrayList(STATE_SELECTED, ArrayList(selection))
        super.onSaveInstanceState(out)
    }

    fun save() {
        // Returns silently if a save is running, the selection is not savable, any id fails to
        // parse as a Long, or any id has no matching image.
        if (saving || !canSaveAlbumCover(selection)) return
        val ids = selection.mapNotNull { it.toLongOrNull() }
        if (ids.size != selection.size || !ids.all { id -> images.any { it.id == id } }) return
        saving = true
        // The coroutine is cancelled with the view, and finally clears saving even on cancellation
        // or an exception.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A false result keeps the sheet open and shows a toast.
                if (library.setAlbumCoverSelection(rootPath, ids)) dismiss()
                else Toast.makeText(requireContext(), "Some selected images are no longer in this album", Toast.LENGTH_SHORT).show()
            } finally {
                saving = false
            }
        }
    }

    companion object {
        /**
         * Creates the sheet with the folder path and the title text for the header.
         */
        fun choose(root: String, title: String) = AlbumCoverSheet().apply {
            arguments = Bundle().apply {
                putString("root", root)
                putString("title", title)
            }
        }

        /**
         * Bundle key for the selected ids across recreation.
         */
        private const val STATE_SELECTED = "selected"
    }
}
