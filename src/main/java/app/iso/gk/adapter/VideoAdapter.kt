/*
 * Shows an editable list of video clips as fixed-width tiles, each drawn by a Compose strip item
 * with a video-frame thumbnail. The caller's `videos` list is changed in place by the mutating
 * methods. Each change is followed by notify calls, so `onBindViewHolder` builds a fresh `Tile`
 * into the holder's observable state, and Compose then redraws the tile. `durations` and
 * `playingIndex` are plain state that is matched to clips by list position. Tile taps resolve the
 * holder's current position at click time. They then update the selection or pass the position to
 * the caller's insert and remove callbacks.
 */
package app.iso.gk.adapter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.galleryActionPainter
import app.obvoto.shared.editor.MergeClipStripItem
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.color.MaterialColors
import java.io.File
import kotlin.math.abs

/**
 * Works on the given mutable list directly rather than on a copy, so the caller and the adapter
 * share one list; the three callbacks default to doing nothing.
 */
class VideoAdapter(
    internal val videos: MutableList<VideoItem>,
    private val onVideoClicked: (VideoItem) -> Unit = {},
    private val onInsertRequested: (position: Int) -> Unit = {},
    private val onRemoveRequested: (position: Int) -> Unit = {},
) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {

    // Clip lengths in milliseconds, looked up by list position; a position with no entry shows an
    // ellipsis instead of a time.
    private var durations: List<Long> = emptyList()
    // Position of the clip marked as playing, or -1 when none is.
    private var playingIndex = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val density = parent.resources.displayMetrics.density
        // Three tiles across the screen width, less 32dp
        val tileWidth = ((parent.resources.displayMetrics.widthPixels - 32 * density) / 3).toInt()
        return VideoViewHolder(
            ComposeView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(tileWidth, RecyclerView.LayoutParams.MATCH_PARENT)
            },
        )
    }

    fun setDurations(values: List<Long>) {
        durations = values
        // The "duration" payload is passed but ignored by the payload overload, so every tile is
        // fully rebound.
        notifyItemRangeChanged(0, videos.size, "duration")
    }

    // Only the old and new playing tiles are refreshed. An index outside the list, such as -1,
    // just clears the old marker.
    fun setPlayingIndex(index: Int) {
        if (playingIndex == index) return
        val previous = playingIndex
        playingIndex = index
        if (previous in videos.indices) {
            notifyItemChanged(previous, "playback")
        }
        if (index in videos.indices) {
            notifyItemChanged(index, "playback")
        }
    }

    override fun getItemCount(): Int = videos.size

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val video = videos[position]
        // Keep the tile width in sync with the current screen width
        val density = holder.itemView.resources.displayMetrics.density
        val tileWidth = ((holder.itemView.resources.displayMetrics.widthPixels - 32 * density) / 3).toInt()
        // Assigning the layout params back, instead of only changing the width field, makes the
        // view request a new layout.
        if (holder.itemView.layoutParams.width != tileWidth) {
            holder.itemView.layoutParams = holder.itemView.layoutParams.apply { width = tileWidth }
        }

        val isPlayingThis = position == playingIndex
        // For example, 125000 ms gives s = 125, which shows as "2:05"; seconds are padded to two
        // digits, minutes are not.
        val durationText = durations.getOrNull(position)?.let { duration ->
            val s = duration / 1000
            "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
        } ?: "…"

        // The holder's state uses structural equality, so binding an identical `Tile` does not
        // redraw. `canRemove` hides removal when only one clip is left.
        holder.tile.value = Tile(
            path = video.path,
            number = position + 1,
            duration = durationText,
            selected = video.isSelected,
            playing = isPlayingThis,
            canRemove = videos.size > 1,
        )
        holder.itemView.contentDescription =
            "Clip ${position + 1}" +
                (if (isPlayingThis) ", now playing" else "") +
                (if (video.isSelected) ", selected" else "")
    }

    // Every partial update falls back to the full bind, whatever payload was sent.
    override fun onBindViewHolder(holder: VideoViewHolder, position: Int, payloads: MutableList<Any>) {
        // Payloads are ignored; the full item is rebound.
        onBindViewHolder(holder, position)
    }

    // Tapping the selected clip clears it. Tapping any other clip moves the selection there. Only
    // the first selected clip found is cleared, so this assumes at most one is selected.
    private fun toggleSingleSelection(position: Int) {
        val currentSelectedIndex = videos.indexOfFirst { it.isSelected }
        if (currentSelectedIndex == position) {
            videos[position].isSelected = false
            notifyItemChanged(position)
        } else {
            if (currentSelectedIndex != -1) {
                videos[currentSelectedIndex].isSelected = false
                notifyItemChanged(currentSelectedIndex)
            }
            videos[position].isSelected = true
            notifyItemChanged(position)
        }
    }

    fun clearSelection() {
        videos.forEachIndexed { idx, video ->
            if (video.isSelected) {
                video.isSelected = false
                notifyItemChanged(idx)
            }
        }
    }

    // Despite the name, this moves one clip rather than swapping two. For example, with
    // playingIndex 2, moving 0 to 3 shifts clips left and playingIndex becomes 1; moving 4 to 1
    // makes it 3.
    fun swapItems(from: Int, to: Int) {
        if (from !in videos.indices || to !in videos.indices || from == to) return
        videos.add(to, videos.removeAt(from))
        // Keep the playing index pointing at the same clip after the move
        when {
            playingIndex == from -> playingIndex = to
            from < playingIndex && to >= playingIndex -> playingIndex--
            from > playingIndex && to <= playingIndex -> playingIndex++
        }
        notifyItemMoved(from, to)
        // Every tile between the two positions is rebound, because their displayed clip numbers
        // have changed.
        notifyItemRangeChanged(minOf(from, to), abs(to - from) + 1)
    }

    fun addVideos(newPaths: List<String>, index: Int = videos.size) {
        // An out-of-range insert index is clamped, so a negative index inserts at the front and an
        // oversized one appends.
        val effectiveIndex = index.coerceIn(0, videos.size)
        val newVideos = newPaths.map { VideoItem(it) }
        videos.addAll(effectiveIndex, newVideos)
        // For example, playing clip 3 with two clips inserted at 1 becomes playing clip 5;
        // inserting after the playing clip leaves it as is.
        if (playingIndex >= effectiveIndex) playingIndex += newVideos.size
        notifyItemRangeInserted(effectiveIndex, newPaths.size)
        // Rebind all items, as clip numbers and remove buttons depend on the list
        notifyItemRangeChanged(0, videos.size)
    }

    // Returns a new list, so the caller can hold the result while the adapter keeps changing its
    // own list.
    fun getVideos(): List<VideoItem> = videos.toList()
    fun getVideosPaths(): List<String> = videos.map { it.path }

    // Any index outside the list clears every selection; only tiles whose state actually changes
    // are refreshed.
    fun selectIndex(index: Int) {
        videos.forEachIndexed { i, v ->
            val shouldBeSelected = (i == index)
            if (v.isSelected != shouldBeSelected) {
                v.isSelected = shouldBeSelected
                notifyItemChanged(i)
            }
        }
    }

    fun getSelectedIndex(): Int = videos.indexOfFirst { it.isSelected }

    // An index outside the list is ignored without notifying anything.
    fun updateTrim(index: Int, startMs: Long, endMs: Long) {
        videos.getOrNull(index)?.let {
            it.trimStartMs = startMs; it.trimEndMs = endMs
            notifyItemChanged(index)
        }
    }

    fun removeVideoAt(index: Int) {
        if (index !in videos.indices) return
        videos.removeAt(index)
        // Removing the playing clip itself leaves playingIndex unchanged, so it then points at the
        // clip that moved into that slot.
        if (index < playingIndex) playingIndex--
        notifyItemRemoved(index)
        notifyItemRangeChanged(0, videos.size)
    }

    // An immutable snapshot of what a single tile draws; a new one is built on every bind.
    data class Tile(
        val path: String,
        val number: Int,
        val duration: String,
        val selected: Boolean,
        val playing: Boolean,
        val canRemove: Boolean,
    )

    // Declared `inner` so that tap handlers can read and change the adapter's list and selection.
    inner class VideoViewHolder(host: ComposeView) : RecyclerView.ViewHolder(host) {
        internal val tile = mutableStateOf<Tile?>(null)

        init {
            // The accent color is resolved once per holder from the host view's theme, not on each
            // bind.
            val accent = Color(MaterialColors.getColor(host, R.attr.colorPrimary))
            host.setContent {
                // Before the first bind, the state is null and the tile draws nothing.
                val value = tile.value ?: return@setContent
                SharedAndroidTheme(host) {
                    // The handlers read bindingAdapterPosition at tap time, because positions
                    // shift after moves and removals. The range check skips taps while the holder
                    // has no position, which is reported as -1. Insert asks for the slot just
                    // after the tapped clip.
                    MergeClipStripItem(
                        number = value.number,
                        duration = value.duration,
                        removeIcon = galleryActionPainter(R.drawable.ic_delete),
                        insertIcon = galleryActionPainter(R.drawable.ic_plus),
                        onSelect = {
                            val pos = bindingAdapterPosition
                            if (pos in videos.indices) {
                                toggleSingleSelection(pos)
                                onVideoClicked(videos[pos])
                            }
                        },
                        onRemove = {
                            val pos = bindingAdapterPosition
                            if (pos in videos.indices) onRemoveRequested(pos)
                        },
                        onInsert = {
                            val pos = bindingAdapterPosition
                            if (pos in videos.indices) onInsertRequested(pos + 1)
                        },
                        modifier = Modifier.fillMaxSize(),
                        canRemove = value.canRemove,
                        playing = value.playing,
                        selected = value.selected,
                        accent = accent,
                    ) {
                        // A classic ImageView is embedded so that Glide can load the thumbnail
                        // into it.
                        AndroidView(
                            factory = { context ->
                                ImageView(context).apply {
                                    scaleType = ImageView.ScaleType.CENTER_CROP
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            onReset = { thumbnail ->
                                Glide.with(thumbnail.context.applicationContext).clear(thumbnail)
                                thumbnail.tag = null
                            },
                            onRelease = { thumbnail ->
                                Glide.with(thumbnail.context.applicationContext).clear(thumbnail)
                            },
                            update = { thumbnail ->
                                if (thumbnail.tag != value.path) {
                                    // The tag records the loaded path, so redraws with the same
                                    // path do not restart the load. onReset clears the tag so a
                                    // reused view loads again.
                                    thumbnail.tag = value.path
                                    // The frame is given in microseconds, so the thumbnail is
                                    // taken from one second into the clip.
                                    Glide.with(thumbnail)
                                        .load(File(value.path))
                                        .apply(RequestOptions().frame(1_000_000))
                                        .into(thumbnail)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
