/*
 * Shows a grid of media thumbnails inside an ordinary FrameLayout by hosting a Compose grid whose
 * cells are classic Android views. Callers push the list, favorite ids and selection through
 * setters that write Compose snapshot state, so each write recomposes or rebinds the affected
 * cards. The grid is composed only while the view is visible and attached. All scrolling goes
 * through one shared LazyGridState, and a stored job lets a new scroll or wheel step cancel a
 * running animation. Each card remembers its last image so that rebinding with unchanged data does
 * not start a new load.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.iso.gk.databinding.CardMediaThumbnailStripBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.setThumbnail
import app.obvoto.shared.screens.ViewerThumbnailGrid
import com.bumptech.glide.Glide
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
class SharedViewerThumbnailStrip(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    /**
     * These fields are snapshot state, so writing them from the setters below schedules
     * recomposition of the grid.
     */
    private var mediaItems by mutableStateOf(emptyList<MediaItemObj>())
    private var favoriteIds by mutableStateOf(emptySet<Long>())
    /**
     * While false the grid leaves composition and every card is released, which clears its image.
     */
    private var renderThumbnails by mutableStateOf(false)
    /**
     * -1 means nothing is selected, since no grid index can equal it.
     */
    private var selectedIndex by mutableIntStateOf(-1)
    /**
     * Held by the view rather than remembered in composition, so the scroll position outlives the
     * grid leaving composition when hidden.
     */
    private val gridState = LazyGridState()
    private var scrollJob: Job? = null

    var columns by mutableIntStateOf(1)

    var onThumbnailClick: (position: Int) -> Unit = {}

    val itemCount: Int
        get() = mediaItems.size

    init {
        addView(
            ComposeView(context).apply {
                // Keeps the composition across detach and reattach, disposing it only when the
                // tree's lifecycle is destroyed.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                )
                setContent {
                    if (renderThumbnails) {
                        // Providing null turns off the overscroll effect for the grid.
                        CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
                            // Reading the list once gives every cell in this pass the same
                            // snapshot, so an index cannot point into a newer list.
                            val items = mediaItems
                            ViewerThumbnailGrid(
                                itemCount = items.size,
                                columns = columns,
                                state = gridState,
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp),
                                horizontalSpacing = 12.dp,
                                verticalSpacing = 8.dp
                            ) { index ->
                                val bindThumbnail = remember(items, index) {
                                    { card: ThumbnailCard ->
                                        val item = items[index]
                                        // selectedIndex and favoriteIds are read inside the update
                                        // lambda, so a change to either reruns the bind on
                                        // existing cards instead of recreating them.
                                        card.bind(
                                            item = item,
                                            selected = index == selectedIndex,
                                            favorite = item.id in favoriteIds
                                        )
                                        // The listener is set again on each bind so a reused card
                                        // reports its current index.
                                        card.setOnClickListener {
                                            onThumbnailClick(index)
                                        }
                                    }
                                }
                                // onReset runs when a card is reused for another item and
                                // onRelease when it is discarded; both cancel the load and forget
                                // the cached image, so the next bind always reloads.
                                AndroidView(
                                    factory = remember { ::ThumbnailCard },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(144.dp),
                                    update = bindThumbnail,
                                    onReset = { it.clearImage() },
                                    onRelease = { it.clearImage() }
                                )
                            }
                        }
                    }
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // Composing only while actually visible avoids image loads for a hidden strip.
        renderThumbnails = isVisible
    }

    override fun onDetachedFromWindow() {
        // Stopping rendering before super detaches releases the cards while the view is still
        // attached.
        renderThumbnails = false
        super.onDetachedFromWindow()
    }

    fun submitList(items: List<MediaItemObj>) {
        // The copy means later changes to the caller's list do not reach the grid.
        mediaItems = items.toList()
        // Only lowers the selection: selected 5 with three items becomes 2, and an empty list
        // gives lastIndex -1, which clears it.
        selectedIndex = selectedIndex.coerceAtMost(items.lastIndex)
    }

    fun setFavorites(ids: Set<Long>) {
        favoriteIds = ids.toSet()
    }

    fun setSelectedPosition(position: Int) {
        // Out-of-range positions are ignored, leaving the old selection.
        if (position in mediaItems.indices) {
            selectedIndex = position
        }
    }

    fun scrollToPosition(position: Int, smooth: Boolean = false) {
        if (position !in mediaItems.indices) return
        scrollJob?.cancel()
        val layoutInfo = gridState.layoutInfo
        val targetVisible = layoutInfo.visibleItemsInfo.firstOrNull { it.index == position }
        // If the target cell lies wholly inside the viewport, nothing scrolls, so re-selecting a
        // visible item leaves the strip still.
        if (targetVisible != null &&
            targetVisible.offset.y >= layoutInfo.viewportStartOffset &&
            targetVisible.offset.y + targetVisible.size.height <= layoutInfo.viewportEndOffset
        ) {
            return
        }

        // The last measured layout matches the list only after a layout pass has seen the current
        // items; otherwise an animation could aim at stale positions.
        val layoutReady = layoutInfo.totalItemsCount == itemCount
        val owner = findViewTreeLifecycleOwner()
        if (smooth && owner != null && layoutReady) {
            scrollJob = owner.lifecycleScope.launch {
                gridState.animateScrollToItem(position)
            }
        } else {
            // requestScrollToItem takes effect on the next layout pass, so it also works before
            // the grid has been measured.
            gridState.requestScrollToItem(position)
        }
    }

    fun scrollByWheel(pixels: Int) {
        // Cancelling first stops a running animation from fighting the raw delta.
        scrollJob?.cancel()
        gridState.dispatchRawDelta(pixels.toFloat())
    }

    private class ThumbnailCard(context: Context) : FrameLayout(context) {
        private val binding = CardMediaThumbnailStripBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )
        /**
         * The image last sent to the thumbnail view, compared with each new bind to skip redundant
         * loads.
         */
        private var image: ThumbnailImage? = null

        fun bind(item: MediaItemObj, selected: Boolean, favorite: Boolean) {
            val isVideo = item.isVideo
            // For a video of duration 4000 the frame time is 2,000,000 µs; a negative duration
            // gives frame 0, and photos get null.
            val newImage = item.uri?.let { uri ->
                ThumbnailImage(
                    uri = uri,
                    signature = item.dateModified xor item.size,
                    frameTimeUs = if (isVideo) item.duration.coerceAtLeast(0L) * 500L else null
                )
            }
            // Data-class equality compares uri, signature and frame time, so only a real change
            // triggers a load or a clear.
            if (image != newImage) {
                if (newImage == null) {
                    clearImage()
                } else {
                    binding.thumbnail.setThumbnail(
                        newImage.uri,
                        false,
                        frameTimeUs = newImage.frameTimeUs,
                        signature = newImage.signature
                    )
                }
                image = newImage
            }
            // Setting the view's selected state lets drawables with a selected state react as well
            // as the overlay.
            isSelected = selected
            binding.selectionOverlay.visibility = if (selected) VISIBLE else GONE
            binding.play.visibility = if (isVideo) VISIBLE else GONE
            binding.favorite.visibility = if (favorite) VISIBLE else GONE
        }

        fun clearImage() {
            // Clearing through Glide cancels any pending request for this view before the drawable
            // is dropped.
            Glide.with(context.applicationContext).clear(binding.thumbnail)
            binding.thumbnail.setImageDrawable(null)
            image = null
        }
    }

    /**
     * A value type whose equality decides whether a card needs a new image load.
     */
    private data class ThumbnailImage(
        val uri: Uri,
        val signature: Long,
        val frameTimeUs: Long?
    )
}
