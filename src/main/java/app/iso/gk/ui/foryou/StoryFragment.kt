/*
 * Plays one album as a story of timed segments. The album is read from the arguments, and only
 * items that have a uri and are images or videos are kept; these size the progress bar. The first
 * resume after the view is created calls show for the restored or first index. Later pauses and
 * resumes only pause or continue the bar and the video player. The progress view drives the story
 * through the StoriesListener callbacks: onNext shows the following item, while onPrev and
 * onComplete pass control to the hosting activity. The ExoPlayer is made on the first video and
 * released with the view.
 */
package app.iso.gk.ui.foryou

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.BundleCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.iso.gk.databinding.FragmentStoryBinding
import app.iso.gk.model.Album
import app.iso.gk.ui.custom.stories.StoriesProgressView
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.PageViewListener
import app.iso.gk.utils.setPreviewImage

/**
 * One album's story: its photos and videos shown one after another under a segmented progress
 * bar. A photo stays for five seconds and a video for its length. The story plays only while
 * this page is resumed; after its last item the host moves to the next story.
 */
class StoryFragment : Fragment(), StoriesProgressView.StoriesListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; code that runs without a view returns
     * early on null.
     */
    private var binding: FragmentStoryBinding? = null
    /**
     * Created only when the first video is shown, reused for later videos, and released with the
     * view.
     */
    private var player: ExoPlayer? = null
    /**
     * Read once, on first access. requireNotNull throws if the arguments hold no album under
     * ARG_ALBUM, so the fragment must be built through newInstance.
     */
    private val album: Album by lazy {
        requireNotNull(BundleCompat.getParcelable(requireArguments(), ARG_ALBUM, Album::class.java))
    }
    /**
     * Filtered again on every access. Items without a uri, or that are neither image nor video,
     * are dropped, so each progress segment matches an item show can display.
     */
    private val items get() = album.mediaItems.filter { it.uri != null && (it.isImage || it.isVideo) }
    /**
     * Position of the item on screen; it is written to saved state and restored in onCreateView.
     */
    private var index = 0
    /**
     * Tells the first resume, which starts the story, from later ones, which only continue it.
     * onDestroyView resets it so that a recreated view starts again.
     */
    private var started = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentStoryBinding.inflate(inflater, container, false)
        binding = b
        // With saved state the story resumes at the item it was on; otherwise it starts at 0.
        index = savedInstanceState?.getInt(STATE_INDEX) ?: 0
        b.txtYearName.text = album.name
        b.storiesProgressView.listener = this
        // One segment per item. A video with a positive duration uses that duration, and
        // everything else gets PHOTO_MS. For example, a 12000 ms video followed by a photo gives
        // segments of 12000 and 5000 ms, and a video reporting 0 also gets 5000.
        b.storiesProgressView.setStoriesCountWithDurations(
            LongArray(items.size) { i -> items[i].duration.takeIf { items[i].isVideo && it > 0 } ?: PHOTO_MS }
        )
        b.btnNextStory.setOnClickListener { b.storiesProgressView.skip() }
        // Past the first item, back shows the previous one; on the first item the progress view's
        // reverse handles it.
        b.btnPreviousStory.setOnClickListener { if (index > 0) show(index - 1) else b.storiesProgressView.reverse() }
        return b.root
    }

    override fun onResume() {
        super.onResume()
        val b = binding ?: return
        // An album with nothing playable is skipped at once by asking the host for the next page.
        if (items.isEmpty()) {
            onComplete()
            return
        }
        // Only the first resume calls show. Later resumes continue the paused bar, and the player
        // too when the current item is a video.
        if (!started) {
            started = true
            show(index)
        } else {
            b.storiesProgressView.resume()
            if (items[index].isVideo) player?.play()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing both the bar and the player keeps the segment timing and the video together
        // while the page is not resumed.
        binding?.storiesProgressView?.pause()
        player?.pause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_INDEX, index)
    }

    override fun onDestroyView() {
        // The player is detached from playerView, then released and set to null, so the next view
        // creates a new one. started is reset for the same reason.
        binding?.storiesProgressView?.destroy()
        binding?.playerView?.player = null
        player?.release()
        player = null
        binding = null
        started = false
        super.onDestroyView()
    }

    /**
     * Shows the item at position and restarts the bar at that segment. An out-of-range position
     * returns with nothing changed.
     */
    private fun show(position: Int) {
        val b = binding ?: return
        val item = items.getOrNull(position) ?: return
        index = position
        val uri = item.uri ?: return
        if (item.isVideo) {
            // The listener reads binding when it is called, so buffering events that arrive after
            // the view is gone change nothing.
            val exo = player ?: DecoderResources.createPlayer(requireContext()).also { created ->
                player = created
                b.playerView.player = created
                created.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        binding?.progressBar?.isVisible = state == Player.STATE_BUFFERING
                    }
                })
            }
            b.image.isVisible = false
            b.playerView.isVisible = true
            // Setting a new media item and preparing again switches the one shared player to this
            // item's video.
            exo.setMediaItem(MediaItem.fromUri(uri))
            exo.prepare()
            exo.play()
        } else {
            // A video left over from the previous item is stopped so that it does not keep playing
            // behind a photo.
            player?.stop()
            b.playerView.isVisible = false
            b.image.isVisible = true
            b.progressBar.isVisible = false
            // The uri and the item's dateModified are both passed to setPreviewImage.
            b.image.setPreviewImage(uri, item.dateModified)
        }
        // The bar restarts at this segment for both photos and videos, after the content has been
        // set.
        b.storiesProgressView.startStories(position)
    }

    /**
     * Moves ahead one item; past the last one, show returns without a change.
     */
    override fun onNext() = show(index + 1)

    /**
     * The activity is cast with as?, so a host that is not a PageViewListener receives no call.
     */
    override fun onPrev() {
        (activity as? PageViewListener)?.onPreviousPageView()
    }

    /**
     * Also used from onResume when the album has nothing to show.
     */
    override fun onComplete() {
        (activity as? PageViewListener)?.onNextPageView()
    }

    companion object {
        private const val ARG_POSITION = "position"
        private const val ARG_ALBUM = "album"
        private const val STATE_INDEX = "story.index"
        /**
         * Segment length for photos, and for videos that report no positive duration.
         */
        private const val PHOTO_MS = 5_000L

        fun newInstance(position: Int, album: Album): StoryFragment = StoryFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_POSITION, position)
                putParcelable(ARG_ALBUM, album)
            }
        }
    }
}
