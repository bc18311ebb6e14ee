/*
 * Shows the For You screen: a vertical album list fed by the app-wide LibraryViewModel, a muted
 * looping header video and a toolbar action that opens stories. The view model's forYouItems list
 * and its loading flag together set the list, the empty-state layout and whether the stories
 * button is visible. List updates pass through a FirstScreenSnapshot, whose callback submits the
 * frozen list to the adapter. The video observer stores the item and starts playback, and the
 * lifecycle callbacks pause, restart or release the one player instance.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.adapter.ForYouParentAdapter
import app.iso.gk.databinding.FragmentForYouBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.foryou.StoriesActivity
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.setLayoutHeight
import app.iso.gk.viewmodel.LibraryViewModel
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment

@AndroidEntryPoint(Fragment::class)
class ForYouFragment : Hilt_ForYouFragment() {

    private lateinit var binding: FragmentForYouBinding

    /**
     * Built on first use; REPEAT_MODE_ALL with volume 0 keeps the header clip looping silently
     * while the screen is shown.
     */
    private val exoPlayer: ExoPlayer by lazy { DecoderResources.createPlayer(requireContext()).apply { repeatMode = Player.REPEAT_MODE_ALL; volume = 0F } }

    /**
     * Taken from the App instance rather than scoped to this fragment, so its data lives beyond
     * the fragment until onDestroy clears it.
     */
    private val viewModel: LibraryViewModel by lazy { (requireActivity().application as App).libraryViewModel }

    private val adapter by lazy { ForYouParentAdapter(requireActivity()) }

    /**
     * Holds the last non-null video sent by the view model; while it is null, playVideo does
     * nothing.
     */
    private var video: MediaItemObj? = null

    private var startup: FirstScreenSnapshot<Album>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentForYouBinding.inflate(inflater, container, false)
        binding.collapsingToolbar.title = getString(R.string.for_you)

        binding.layoutNoData.apply {
            icon.setImageResource(R.drawable.ic_for_you)
            txtNoData.text = getString(R.string.no_library)
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        binding.recyclerView.adapter = adapter

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // hasItems checks what the adapter already holds, and each frozen list both fills the
        // adapter and decides whether the empty-state layout shows.
        startup = FirstScreenSnapshot(
            fragment = this,
            scope = "for_you",
            hasItems = { (binding.recyclerView.adapter?.itemCount ?: 0) > 0 }
        ) { frozen ->
            adapter.submitList(frozen)
            binding.layoutNoData.root.visibility = if (frozen.isEmpty()) View.VISIBLE else View.GONE
        }
        setObservers()
        setupPlayerView()
        inflateMenu()
        setMenuItemsListener()
    }

    private fun setMenuItemsListener() {
        binding.toolbar.setOnMenuItemClickListener { menuItem ->
            return@setOnMenuItemClickListener when(menuItem.itemId) {
                R.id.btnStories -> {
                    val allAlbums = adapter.currentList
                    // The adapter's current albums are handed over through the static App.stories
                    // field, not through intent extras.
                    App.stories = allAlbums
                    val intent = Intent(requireContext(), StoriesActivity::class.java)
                    startActivity(intent)
                    true
                }
                else -> false
            }
        }
    }

    private fun inflateMenu() {
        binding.toolbar.inflateMenu(R.menu.for_you_menu)
    }

    private fun setupPlayerView() {
        binding.playerView.player = exoPlayer
    }

    private fun setObservers() {
        viewModel.loadForYouMediaItems()

        viewModel.video.observe(viewLifecycleOwner) { video ->
            if(video != null) {
                // The header is resized and the player shown only when a video arrives; a null
                // value leaves both unchanged.
                binding.collapsingToolbar.setLayoutHeight()
                binding.playerView.visibility = View.VISIBLE
                this.video = video
                playVideo()
            }
        }

        viewModel.forYouItems.observe(viewLifecycleOwner) { list ->
            val emptyList = list.isEmpty()
            binding.toolbar.menu.findItem(R.id.btnStories)?.isVisible = !emptyList
            binding.layoutNoData.root.visibility =
                if (emptyList && viewModel.isLoadingForYouItemsMLD().value == false) View.VISIBLE else View.GONE
            // The second argument is true while loading is true or not yet known (null).
            startup?.submit(list, viewModel.isLoadingForYouItemsMLD().value != false)
        }

        viewModel.isLoadingForYouItemsMLD().observe(viewLifecycleOwner) { isLoading ->
            binding.progressBar.isVisible = isLoading
            binding.recyclerView.visibility = View.VISIBLE
            // The list is published while the flag is still true, so the empty state is settled here.
            binding.layoutNoData.root.isVisible = !isLoading && viewModel.forYouItems.value?.isEmpty() == true
        }
    }

    override fun onResume() {
        super.onResume()
        adapter.restoreViewerSelection()
        // Each resume restarts the stored video from its start instead of continuing from where
        // onPause stopped it.
        playVideo()
    }

    override fun onStop() {
        super.onStop()
        exoPlayer.pause()
    }

    override fun onPause() {
        super.onPause()
        exoPlayer.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        exoPlayer.release()
        // The app-wide view model is asked to clear the For You data when this fragment is
        // destroyed.
        viewModel.clearForYouData()
    }

    private fun playVideo() {
        video?.let {
            // The !! throws if the stored item has no uri.
            exoPlayer.setMediaItem(MediaItem.fromUri(it.uri!!))
            exoPlayer.playWhenReady = true
            // Seeks to window 0, position 0, so every call plays the clip from its beginning.
            exoPlayer.seekTo(0, 0)
            exoPlayer.prepare()
        }
    }
}
