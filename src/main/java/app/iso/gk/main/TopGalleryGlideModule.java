/*
 * Configures Glide at app start: it turns off manifest module parsing, replaces the source,
 * disk-cache, animation and resize executors, points the disk cache at ThumbnailCacheStorage,
 * makes RGB_565 decoding the default, caps the memory cache and bitmap pool, and registers loaders
 * for PdfThumbnail and AudioArtwork models.
 */
package app.iso.gk.main;

import android.content.Context;

import app.iso.gk.utils.AudioArtwork;
import app.iso.gk.utils.AudioArtworkLoader;
import app.iso.gk.utils.PdfThumbnail;
import app.iso.gk.utils.PdfThumbnailLoader;
import app.iso.gk.utils.ThumbnailCacheStorage;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.engine.executor.CoordinatedGlideExecutor;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.nio.ByteBuffer;

/**
 * General Glide and RequestManager configuration
 */
@GlideModule
@SuppressWarnings("unused")
public final class TopGalleryGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        /* modules are not read from the manifest */
        return false;
    }

    /**
     * The source pool has 2 threads that may idle out after 10 seconds, while resizing gets its
     * own single thread under the same timeout.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        /* generic media thread pool */
        builder.setSourceExecutor(CoordinatedGlideExecutor.wrap(
                GlideExecutor.newSourceBuilder()
                        .setThreadCount(2)
                        .setThreadTimeoutMillis(10000L)
                        .setName("media-source")
                        .build()
        ));

        /* disk cache thread pool */
        builder.setDiskCacheExecutor(GlideExecutor.newDiskCacheBuilder()
                .setThreadCount(2).build()
        );

        /* Media thread pool for Gif/Animated only */
        builder.setAnimationExecutor(CoordinatedGlideExecutor.wrap(
                GlideExecutor.newAnimationExecutor()
        ));

        /* Media thread pool for Bitmap resize only */
        builder.setResizeExecutor(CoordinatedGlideExecutor.wrap(
                GlideExecutor.newSourceBuilder()
                        .setThreadCount(1)
                        .setThreadTimeoutMillis(10000L)
                        .setName("media-resize")
                        .build()
        ));

        // The lambda is a factory: Glide calls it when it builds its disk cache, so context is
        // captured here but the storage is created later.
        builder.setDiskCache(() -> ThumbnailCacheStorage.create(context));

        // Defaults apply to every request; RGB_565 uses 2 bytes per pixel instead of 4 for
        // ARGB_8888, so a 1000x1000 bitmap needs about 2 MB instead of 4 MB, and a request can
        // still pick another format through format().
        builder.setDefaultRequestOptions(new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
        );

        /* memory cache */
        MemorySizeCalculator sizeCalc = new MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(2f)
                .setBitmapPoolScreens(2f)
                .build();

        // Math.min keeps the calculator's size only when it is smaller: if two screens come to 48
        // MB, the cache gets 32 MB (33,554,432 bytes).
        int maxCacheSize = 32 * 1024 * 1024; // 32MB
        builder.setMemoryCache(new LruResourceCache(
                Math.min(sizeCalc.getMemoryCacheSize(), maxCacheSize)));

        // The bitmap pool gets the same treatment with a 16 MB cap (16,777,216 bytes).
        int maxBitmapPoolSize = 16 * 1024 * 1024; // 16MB
        builder.setBitmapPool(new LruBitmapPool(
                Math.min(sizeCalc.getBitmapPoolSize(), maxBitmapPoolSize)));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // prepend puts each loader ahead of earlier ones for its model type, so PdfThumbnail and
        // AudioArtwork models are turned into a ByteBuffer by these factories before Glide's
        // decoders take over.
        registry.prepend(PdfThumbnail.class, ByteBuffer.class, new PdfThumbnailLoader.Factory(context));
        registry.prepend(AudioArtwork.class, ByteBuffer.class, new AudioArtworkLoader.Factory(context));
    }
}
