package app.iso.gk.utils

import android.content.Context
import android.widget.ImageView
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * Loads artwork for local audio tracks: a saved custom cover, the track's own artwork, or a fixed
 * fallback drawable when the item has no Uri.
 */
object MusicArtwork {

    private val fallbackResources = intArrayOf(
        R.drawable.music_fallback_note,
        R.drawable.music_fallback_headphones,
        R.drawable.music_fallback_wave
    )

    /** Cancels any pending load on [view] and removes its drawable. */
    fun clear(view: ImageView) {
        Glide.with(view.context.applicationContext).clear(view)
        view.setImageDrawable(null)
    }

    /**
     * Picks one fixed fallback drawable deterministically. floorMod keeps the index non-negative for
     * negative hash codes.
     */
    fun resource(key: String): Int =
        fallbackResources[Math.floorMod(key.hashCode(), fallbackResources.size)]

    /** Resolves the Glide model and fallback drawable for [item]. */
    internal fun source(context: Context, item: MediaItemObj): Source {
        val uri = item.uri
        // Items without a Uri hash their id instead, so each still gets a stable fallback.
        val key = uri?.toString() ?: item.id.toString()
        val fallback = resource(key)
        // With no Uri the drawable id itself is the Glide model; otherwise a saved custom cover
        // wins over the track's own artwork.
        val model: Any = if (uri == null) {
            fallback
        } else {
            MusicCoverStore.file(context, uri.toString())
                ?: AudioArtwork(uri, item.dateModified)
        }
        return Source(model, fallback)
    }

    /** Loads cover or embedded artwork for a device track as a centre-cropped square of [size] pixels. */
    fun showMedia(view: ImageView, item: MediaItemObj, size: Int = 256) {
        val (model, fallback) = source(view.context, item)
        // Placeholder and error share the fallback, so a failed decode looks the same as a track
        // without artwork. Only the resized, cropped result is cached on disk.
        Glide.with(view)
            .load(model)
            .override(size, size)
            .centerCrop()
            .dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(fallback)
            .error(fallback)
            .into(view)
    }

    /**
     * model is a cover File, an AudioArtwork or a drawable resource id.
     */
    data class Source(val model: Any, val fallback: Int)
}
