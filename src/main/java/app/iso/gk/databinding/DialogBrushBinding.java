/*
 * Inflates or wraps the dialog_brush layout and exposes its preview image, list and two sliders as
 * typed fields. Both inflate overloads end in bind, which looks up each child by id and stops at
 * the first one missing. When all are found, it builds the binding around the root LinearLayout
 * that getRoot returns.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

import com.google.android.material.slider.Slider;

public final class DialogBrushBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgBrushPreview;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Slider sliderBrushSize;

  @NonNull
  public final Slider sliderOpacity;

  private DialogBrushBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgBrushPreview,
      @NonNull RecyclerView recyclerView, @NonNull Slider sliderBrushSize,
      @NonNull Slider sliderOpacity) {
    this.rootView = rootView;
    this.imgBrushPreview = imgBrushPreview;
    this.recyclerView = recyclerView;
    this.sliderBrushSize = sliderBrushSize;
    this.sliderOpacity = sliderOpacity;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBrushBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBrushBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses the parent only to derive layout params, because the attach flag it gets
    // is false. Attaching is then done by hand, so passing true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_brush, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBrushBinding bind(@NonNull View rootView) {
    // id always holds the lookup in progress, so after a break it names the first missing view. If
    // sliderBrushSize is absent, the first two lookups pass, id is R.id.sliderBrushSize at the
    // break, and sliderOpacity is never searched.
    int id;
    missingId: {
      id = R.id.imgBrushPreview;
      ImageView imgBrushPreview = ViewBindings.findChildViewById(rootView, id);
      if (imgBrushPreview == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.sliderBrushSize;
      Slider sliderBrushSize = ViewBindings.findChildViewById(rootView, id);
      if (sliderBrushSize == null) {
        break missingId;
      }

      id = R.id.sliderOpacity;
      Slider sliderOpacity = ViewBindings.findChildViewById(rootView, id);
      if (sliderOpacity == null) {
        break missingId;
      }

      // The cast runs only after all lookups pass; a root that is not a LinearLayout throws
      // ClassCastException.
      return new DialogBrushBinding((LinearLayout) rootView, imgBrushPreview, recyclerView,
          sliderBrushSize, sliderOpacity);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
