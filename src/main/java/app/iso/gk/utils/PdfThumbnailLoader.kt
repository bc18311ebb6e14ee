/*
 * Renders the first page of a PDF as a 384 by 384 PNG thumbnail with a PDF badge in the lower
 * right corner, delivered to Glide as a ByteBuffer. Factory builds the loader with the application
 * context, buildLoadData pairs a cache key with a fresh Fetcher, and the Fetcher does the work in
 * loadData: it opens the file, renders, draws the badge, compresses and calls back. A volatile
 * cancelled flag is checked between these stages, and once set it suppresses both the success and
 * the failure callback.
 */
package app.iso.gk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import androidx.core.content.ContextCompat
import app.iso.gk.R
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class PdfThumbnailLoader(
    private val context: Context,
) : ModelLoader<PdfThumbnail, ByteBuffer> {

    /**
     * Every PdfThumbnail is accepted; a file that can't be read fails later, inside the fetcher.
     */
    override fun handles(model: PdfThumbnail): Boolean = true

    /**
     * The requested width and height are ignored, so the output is always 384 pixels square.
     * Because the key includes the modification time, a changed file gets a new cache entry rather
     * than the old cover.
     */
    override fun buildLoadData(
        model: PdfThumbnail,
        width: Int,
        height: Int,
        options: Options,
    ): ModelLoader.LoadData<ByteBuffer> = ModelLoader.LoadData(
        ObjectKey("pdf-cover-v1:${model.uri}:${model.modified}"),
        Fetcher(context, model),
    )

    class Factory(
        private val context: Context,
    ) : ModelLoaderFactory<PdfThumbnail, ByteBuffer> {

        // The loader keeps the application context rather than the context the factory was given.
        override fun build(multiFactory: MultiModelLoaderFactory): PdfThumbnailLoader =
            PdfThumbnailLoader(context.applicationContext)

        override fun teardown() = Unit
    }

    private class Fetcher(
        private val context: Context,
        private val model: PdfThumbnail,
    ) : DataFetcher<ByteBuffer> {

        /**
         * cancel and loadData can run on different threads, so the flag is volatile to make the
         * write visible to the rendering thread.
         */
        @Volatile
        private var cancelled = false

        override fun loadData(
            priority: Priority,
            callback: DataFetcher.DataCallback<in ByteBuffer>,
        ) {
            if (cancelled) return
            try {
                // A null descriptor falls through to the elvis throw after these blocks and is
                // reported as a load failure, like any other exception here.
                context.contentResolver.openFileDescriptor(model.uri, "r")
                    ?.use { descriptor ->
                        PdfRenderer(descriptor).use { renderer ->
                            if (renderer.pageCount <= 0) {
                                throw IllegalStateException("PDF has no pages")
                            }
                            // A return on cancel inside these inline use blocks leaves loadData
                            // without calling either callback, while the descriptor, renderer and
                            // page are still closed.
                            renderer.openPage(0).use { page ->
                                if (cancelled) return
                                val size = 384
                                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                                try {
                                    bitmap.eraseColor(Color.WHITE)
                                    // The page is fitted inside the square without distortion.
                                    // Example: a 612 by 792 page gives min(0.627, 0.485) = 0.485,
                                    // so it is drawn about 297 wide and 384 high.
                                    val scale = minOf(
                                        size.toFloat() / page.width,
                                        size.toFloat() / page.height,
                                    )
                                    val matrix = Matrix().apply {
                                        setScale(scale, scale)
                                        // The translation centres the scaled page; for the example
                                        // above that is (384 - 297) / 2, about 43.6 pixels
                                        // horizontally, and 0 vertically.
                                        postTranslate(
                                            (size - page.width * scale) / 2f,
                                            (size - page.height * scale) / 2f,
                                        )
                                    }
                                    page.render(
                                        bitmap,
                                        null,
                                        matrix,
                                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                                    )
                                    if (cancelled) return

                                    // mutate keeps the tint below from changing the drawable state
                                    // that other users of the same resource share; if the drawable
                                    // is null, the thumbnail has no badge.
                                    val drawable = ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_file_pdf,
                                    )?.mutate()
                                    if (drawable != null) {
                                        val canvas = Canvas(bitmap)
                                        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                            color = Color.WHITE
                                        }
                                        // A white 72 pixel rounded square, ending 2 pixels short
                                        // of the right and bottom edges, sits behind the icon so
                                        // the badge stays visible over dark page content.
                                        canvas.drawRoundRect(
                                            310f,
                                            310f,
                                            382f,
                                            382f,
                                            8f,
                                            8f,
                                            paint,
                                        )
                                        drawable.setTint(Color.rgb(196, 45, 45))
                                        // The icon is inset 6 pixels inside the white square on
                                        // every side.
                                        drawable.setBounds(316, 316, 378, 378)
                                        drawable.draw(canvas)
                                    }

                                    val output = ByteArrayOutputStream()
                                    // PNG is lossless, so the quality of 100 is ignored; a false
                                    // result from compress makes check throw, and the catch below
                                    // reports it.
                                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                                    if (!cancelled) {
                                        callback.onDataReady(ByteBuffer.wrap(output.toByteArray()))
                                    }
                                } finally {
                                    // The bitmap is recycled on every path, including the early
                                    // return after rendering, because only the compressed bytes
                                    // leave this method.
                                    bitmap.recycle()
                                }
                            }
                        }
                    } ?: throw IllegalStateException("Cannot read PDF")
            } catch (e: Exception) {
                // This catch also covers an empty PDF, a null descriptor and a failed compress,
                // none of which is reported after a cancel.
                if (!cancelled) callback.onLoadFailed(e)
            }
        }

        /**
         * Nothing to release, because loadData closes or recycles everything it opens before it
         * returns.
         */
        override fun cleanup() = Unit

        override fun cancel() {
            cancelled = true
        }

        override fun getDataClass(): Class<ByteBuffer> = ByteBuffer::class.java

        override fun getDataSource(): DataSource = DataSource.LOCAL
    }
}
