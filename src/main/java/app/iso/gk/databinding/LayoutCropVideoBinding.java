/*
 * Binds the views of the layout_crop_video resource into typed fields. inflate builds the view
 * tree from that resource and hands its root to bind. bind finds the four required children by id
 * and passes them, with the root, to the private constructor. The root must be a RelativeLayout,
 * because bind casts it. Every field is set once at construction, so a binding always refers to
 * one inflated tree.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.edit.video.CropVideoPreview;

import com.canhub.cropper.CropImageView;

public final class LayoutCropVideoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CropImageView cropFrame;

  @NonNull
  public final ComposeView cropLayoutBottom;

  @NonNull
  public final CropVideoPreview cropPreview;

  @NonNull
  public final ComposeView cropToolbar;

  private LayoutCropVideoBinding(@NonNull RelativeLayout rootView, @NonNull CropImageView cropFrame,
      @NonNull ComposeView cropLayoutBottom, @NonNull CropVideoPreview cropPreview,
      @NonNull ComposeView cropToolbar) {
    this.rootView = rootView;
    this.cropFrame = cropFrame;
    this.cropLayoutBottom = cropLayoutBottom;
    this.cropPreview = cropPreview;
    this.cropToolbar = cropToolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCropVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCropVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout's own root rather than the
    // parent, which is the view bind expects to cast. The parent is passed only so the root gets
    // layout params matching it.
    View root = inflater.inflate(R.layout.layout_crop_video, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, since addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCropVideoBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.cropFrame;
      CropImageView cropFrame = ViewBindings.findChildViewById(rootView, id);
      if (cropFrame == null) {
        break missingId;
      }

      id = R.id.cropLayoutBottom;
      ComposeView cropLayoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (cropLayoutBottom == null) {
        break missingId;
      }

      id = R.id.cropPreview;
      CropVideoPreview cropPreview = ViewBindings.findChildViewById(rootView, id);
      if (cropPreview == null) {
        break missingId;
      }

      id = R.id.cropToolbar;
      ComposeView cropToolbar = ViewBindings.findChildViewById(rootView, id);
      if (cropToolbar == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed. The cast throws ClassCastException if bind was
      // given a root that is not a RelativeLayout.
      return new LayoutCropVideoBinding((RelativeLayout) rootView, cropFrame, cropLayoutBottom,
          cropPreview, cropToolbar);
    }
    // id still holds the id of the lookup that failed first, so the message names that view in the
    // "package:type/entry" form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
