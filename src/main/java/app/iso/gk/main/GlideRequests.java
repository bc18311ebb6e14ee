/*
 * Request manager that makes every request it hands out a GlideRequest: as() builds GlideRequest
 * instances, and the as*, load, download and option methods cast the inherited results back to the
 * narrower types so callers can keep chaining. setRequestOptions turns any default options into
 * GlideOptions before the superclass stores them. The casts on request-returning methods depend on
 * the inherited code building its builders through as() here; the casts on option methods depend
 * on them returning this manager.
 */
package app.iso.gk.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Public class to override {@link RequestManager}
 *
 * @see GlideRequest
 * @see GlideOptions
 */
@SuppressWarnings("unused")
public class GlideRequests extends RequestManager {

    /**
     * Takes the same four values as the RequestManager constructor and passes them on unchanged.
     */
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                         @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceType) {
        // Single point where typed builders are created: glide and context are fields inherited
        // from RequestManager, and this manager is passed as the owner, matching the four-argument
        // GlideRequest constructor.
        return new GlideRequest<>(glide, this, resourceType, context);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions options) {
        // Per Glide, applyDefaultRequestOptions merges into the current defaults whereas
        // setDefaultRequestOptions below replaces them; being synchronized, calls on one manager
        // run one at a time.
        return (GlideRequests) super.applyDefaultRequestOptions(options);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions options) {
        return (GlideRequests) super.setDefaultRequestOptions(options);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    public synchronized GlideRequests clearOnStop() {
        return (GlideRequests) super.clearOnStop();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
        // The listener is typed for Object so it can observe requests of any resource type.
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // asBitmap, asGif and asDrawable each name a resource class; the returned builder is a
        // GlideRequest because creation goes through as() above.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable String string) {
        // Each load overload yields a Drawable request, e.g. load(path) gives a
        // GlideRequest<Drawable> whose model is that string.
        return (GlideRequest<Drawable>) super.load(string);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@DrawableRes @RawRes @Nullable Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @NonNull
    @Override
    @Deprecated
    public GlideRequest<Drawable> load(@Nullable URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] bytes) {
        return (GlideRequest<Drawable>) super.load(bytes);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Object object) {
        return (GlideRequest<Drawable>) super.load(object);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    public GlideRequest<File> downloadOnly() {
        // downloadOnly, download and asFile all produce File requests; download also sets the
        // model it is given.
        return (GlideRequest<File>) super.downloadOnly();
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<File> download(@Nullable Object object) {
        return (GlideRequest<File>) super.download(object);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    /**
     * Stores the options as {@link GlideOptions}, wrapping plain {@link RequestOptions} first.
     *
     * @param toSet the options to store
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            // A plain RequestOptions is copied into a new GlideOptions through apply, so the
            // stored defaults are a GlideOptions either way, e.g. options from
            // RequestOptions.centerCropTransform() arrive wrapped.
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
