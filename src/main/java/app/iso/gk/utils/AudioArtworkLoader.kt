/*
 * Glide model loader that turns an AudioArtwork into the raw bytes of the picture embedded in its
 * audio file. The Factory builds the loader, buildLoadData keys each request by the model's uri
 * and modified value and hands it a Fetcher, and the Fetcher reads the picture through
 * MediaMetadataRetriever on the calling thread. Cancellation is a volatile flag that loadData
 * checks before and after the read, and a cancelled load reports nothing to the callback.
 */
package app.iso.gk.utils

import android.content.Context
import android.media.MediaMetadataRetriever
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.IOException
import java.nio.ByteBuffer

class AudioArtworkLoader(private val context: Context) :
    ModelLoader<AudioArtwork, ByteBuffer> {

    /**
     * Width and height are ignored because the whole embedded picture is returned; a new modified
     * value yields a new cache key, so a rewritten file is not served stale artwork.
     */
    override fun buildLoadData(
        model: AudioArtwork,
        width: Int,
        height: Int,
        options: Options,
    ): ModelLoader.LoadData<ByteBuffer> =
        ModelLoader.LoadData(
            ObjectKey("audio-art-v1:${model.uri}:${model.modified}"),
            Fetcher(context, model),
        )

    /**
     * Every model is accepted, so this loader never steps aside for another.
     */
    override fun handles(model: AudioArtwork): Boolean = true

    class Factory(private val context: Context) :
        ModelLoaderFactory<AudioArtwork, ByteBuffer> {
        /**
         * The loader keeps the application context rather than whatever context the factory was
         * given.
         */
        override fun build(multiFactory: MultiModelLoaderFactory): AudioArtworkLoader =
            AudioArtworkLoader(context.applicationContext)

        override fun teardown() {}
    }

    private class Fetcher(
        private val context: Context,
        private val model: AudioArtwork,
    ) : DataFetcher<ByteBuffer> {
        /**
         * Written by cancel and read by loadData, which can run on different threads.
         */
        @Volatile private var cancelled = false

        override fun loadData(
            priority: Priority,
            callback: DataFetcher.DataCallback<in ByteBuffer>,
        ) {
            if (cancelled) return
            try {
                val retriever = MediaMetadataRetriever()
                val art: ByteArray? = try {
                    // The retriever is released in the finally block even when setDataSource or
                    // the picture read throws.
                    retriever.setDataSource(context, model.uri)
                    retriever.embeddedPicture
                } finally {
                    retriever.release()
                }
                // A cancel that arrives during extraction drops the result without calling the
                // callback.
                if (cancelled) return
                // Embedded pictures larger than 8 MiB are rejected
                if (art == null || art.size > 8388608) {
                    // A null picture means the file carries no embedded artwork.
                    callback.onLoadFailed(IOException("No supported embedded artwork"))
                    return
                }
                // The buffer wraps the array directly rather than copying it.
                callback.onDataReady(ByteBuffer.wrap(art))
            } catch (error: Exception) {
                // Failures after a cancel are swallowed.
                if (!cancelled) callback.onLoadFailed(error)
            }
        }

        /**
         * Nothing is held between calls, since the retriever is already released inside loadData.
         */
        override fun cleanup() = Unit

        override fun cancel() {
            cancelled = true
        }

        override fun getDataClass(): Class<ByteBuffer> = ByteBuffer::class.java

        override fun getDataSource(): DataSource = DataSource.LOCAL
    }
}
