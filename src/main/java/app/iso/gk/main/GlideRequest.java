/*
 * Typed request builder for Glide: every option and load method calls the RequestBuilder version
 * and casts the result back to GlideRequest, so a chain such as
 * asBitmap().centerCrop().override(100) keeps returning GlideRequest. GlideRequests creates
 * instances through the four-argument constructor, while the copy constructor turns an existing
 * builder into the File-typed download-only request. Each cast relies on the inherited method
 * returning this builder or a clone of it, both of which keep the GlideRequest runtime class; an
 * inherited method that returned a plain RequestBuilder would make the cast throw
 * ClassCastException.
 */
package app.iso.gk.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * {@link RequestBuilder} whose options return {@code GlideRequest} so calls can be chained
 * without losing the type.
 *
 * @param <TranscodeType> the resource type the request loads
 */
@SuppressLint("CheckResult")
@SuppressWarnings("unused")
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType>
        implements Cloneable {

    /**
     * Copy constructor: builds a request for tClass that starts from the state of another builder;
     * getDownloadOnlyRequest below uses it to turn this builder into a File request.
     */
    GlideRequest(@NonNull Class<TranscodeType> tClass, @NonNull RequestBuilder<?> other) {
        super(tClass, other);
    }

    /**
     * Constructor for a brand-new request; GlideRequests.as passes its Glide instance, itself as
     * the request manager, the wanted resource class and its context.
     */
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> tClass, @NonNull Context context) {
        super(glide, requestManager, tClass, context);
    }

    /**
     * Hook for the download-only variant of this request: the result loads a File and starts from
     * this builder's state through the copy constructor, and overriding it keeps that request a
     * GlideRequest so option calls on it still return GlideRequest<File>.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    protected GlideRequest<File> getDownloadOnlyRequest() {
        // The download-only options are applied to the new File request rather than to this
        // builder.
        return new GlideRequest<File>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Same pattern as every option below: the superclass does the work and the cast only
        // restores the subclass type for chaining, e.g. request.sizeMultiplier(0.5f).centerCrop()
        // still compiles against GlideRequest.
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> placeholder(int resourceId) {
        // The int overload takes a resource id and the Drawable overload a drawable; a null
        // argument can only match the Drawable version, since an int cannot be null.
        return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.fallback(drawable);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> fallback(int resourceId) {
        return (GlideRequest<TranscodeType>) super.fallback(resourceId);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> error(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.error(drawable);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> error(int resourceId) {
        return (GlideRequest<TranscodeType>) super.error(resourceId);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> theme(@Nullable Resources.Theme theme) {
        return (GlideRequest<TranscodeType>) super.theme(theme);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> override(int width, int height) {
        // Width and height are passed through unchanged; the single-argument overload below covers
        // square sizes, override(100) standing for override(100, 100) in Glide.
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> override(int size) {
        return (GlideRequest<TranscodeType>) super.override(size);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> signature(@NonNull Key key) {
        return (GlideRequest<TranscodeType>) super.signature(key);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public <Y> GlideRequest<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) {
        // The type parameter Y ties the value to its option, so an Option<Boolean> only accepts a
        // Boolean; a mismatched value fails at compile time rather than when the request runs.
        return (GlideRequest<TranscodeType>) super.set(option, value);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> decode(@NonNull Class<?> decodeClass) {
        return (GlideRequest<TranscodeType>) super.decode(decodeClass);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat format) {
        return (GlideRequest<TranscodeType>) super.encodeFormat(format);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> encodeQuality(int quality) {
        return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> frame(long frameTimeMicros) {
        return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> format(@NonNull DecodeFormat format) {
        return (GlideRequest<TranscodeType>) super.format(format);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> disallowHardwareConfig() {
        return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> timeout(int timeoutMs) {
        return (GlideRequest<TranscodeType>) super.timeout(timeoutMs);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        // Each crop comes in an optional and a plain form that both only forward here; in Glide
        // the optional form skips resource types it has no transformation for, while the plain
        // form requires one.
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> circleCrop() {
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap>... transformations) {
        // Varargs form: the array is handed to the superclass in the order the caller listed the
        // transformations.
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Deprecated
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> transforms(@NonNull Transformation<Bitmap>... transformations) {
        // Deprecated in the base class as well; it forwards to the same-named superclass method
        // rather than to transform.
        return (GlideRequest<TranscodeType>) super.transforms(transformations);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public <Y> GlideRequest<TranscodeType> optionalTransform(
            @NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
        // The class argument limits the transformation to resources of type Y, so a Transformation
        // for a resource class other than Bitmap can be attached.
        return (GlideRequest<TranscodeType>) super.optionalTransform(resourceClass, transformation);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public <Y> GlideRequest<TranscodeType> transform(
            @NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(resourceClass, transformation);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> dontTransform() {
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> dontAnimate() {
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> lock() {
        // Per Glide, options that are locked can no longer be changed in place, so later option
        // calls on this builder need autoClone below.
        return (GlideRequest<TranscodeType>) super.lock();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> autoClone() {
        // With autoClone on, later option calls work on a copy and return that copy, which is why
        // the result of every option method must be used, as the CheckResult annotations demand.
        return (GlideRequest<TranscodeType>) super.autoClone();
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
        // Accepts any BaseRequestOptions subtype, which lets getDownloadOnlyRequest pass
        // DOWNLOAD_ONLY_OPTIONS and lets callers merge a GlideOptions bundle into this request.
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> transition(
            @NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        // The bound ? super TranscodeType lets options written for a supertype be reused, e.g.
        // TransitionOptions for Drawable on a GlideRequest<GifDrawable>.
        return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> requestListener) {
        // Per Glide, listener replaces any listeners set before, while addListener below appends
        // one.
        return (GlideRequest<TranscodeType>) super.listener(requestListener);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> requestListener) {
        return (GlideRequest<TranscodeType>) super.addListener(requestListener);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> error(@Nullable RequestBuilder<TranscodeType> requestBuilder) {
        // Two error overloads: this one takes a ready builder to run if the main request fails,
        // the next takes only a model and leaves building that request to the superclass.
        return (GlideRequest<TranscodeType>) super.error(requestBuilder);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> error(@Nullable Object o) {
        return (GlideRequest<TranscodeType>) super.error(o);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> requestBuilder) {
        return (GlideRequest<TranscodeType>) super.thumbnail(requestBuilder);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @CheckResult
    @SafeVarargs
    @Override
    public final GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType>... requestBuilders) {
        // Final because Java only allows @SafeVarargs on methods that cannot be overridden, such
        // as final, static or private ones; subclasses therefore cannot replace this overload.
        return (GlideRequest<TranscodeType>) super.thumbnail(requestBuilders);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> thumbnail(@Nullable List<RequestBuilder<TranscodeType>> requestBuilders) {
        // List form of the thumbnail overloads; the elements are passed to the superclass in list
        // order.
        return (GlideRequest<TranscodeType>) super.thumbnail(requestBuilders);
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    @CheckResult
    @Deprecated
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        // The float form derives the thumbnail from this request scaled by sizeMultiplier, e.g.
        // 0.25f for a quarter-size thumbnail; it is deprecated in the base class too.
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Object model) {
        // Unlike the option methods the load overloads carry no @NonNull, but each still returns
        // the cast superclass result; the Object form takes any model the registry can handle,
        // such as the PdfThumbnail and AudioArtwork models registered in TopGalleryGlideModule.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.load(drawable);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@DrawableRes @RawRes @Nullable Integer resourceId) {
        // Boxed Integer so null can be passed; the two annotations let lint accept both drawable
        // and raw resource ids.
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @Override
    @Deprecated
    public GlideRequest<TranscodeType> load(@Nullable URL url) {
        return (GlideRequest<TranscodeType>) super.load(url);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable byte[] bytes) {
        // The byte array itself is the model; caching and decoding of it are left to the
        // superclass.
        return (GlideRequest<TranscodeType>) super.load(bytes);
    }

    /**
     * @inheritDoc
     */
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> clone() {
        // Object.clone keeps the runtime class, so the copy is a GlideRequest and the cast holds.
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
