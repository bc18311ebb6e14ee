package app.iso.gk.main;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's type of {@link RequestOptions}: GlideRequests stores every default option set as one,
 * so clones made from it keep this type.
 */
@SuppressWarnings("unused")
public final class GlideOptions extends RequestOptions implements Cloneable {
}
