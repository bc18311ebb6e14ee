/*
 * Binds layout_merge_processing, a LinearLayout root, to a linear progress indicator and two text
 * views. inflate expands the resource and passes its root to bind, which checks progressExport,
 * txtPercent and txtStage in that order. The binding is built only if all three exist. The fields
 * are final, so every update goes through the same view instances for the life of the binding.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class LayoutMergeProcessingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearProgressIndicator progressExport;

  @NonNull
  public final TextView txtPercent;

  @NonNull
  public final TextView txtStage;

  private LayoutMergeProcessingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearProgressIndicator progressExport, @NonNull TextView txtPercent,
      @NonNull TextView txtStage) {
    this.rootView = rootView;
    this.progressExport = progressExport;
    this.txtPercent = txtPercent;
    this.txtStage = txtStage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMergeProcessingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMergeProcessingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is the layout's own root, which bind
    // casts to LinearLayout. Attaching is left to the check below.
    View root = inflater.inflate(R.layout.layout_merge_processing, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMergeProcessingBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.progressExport;
      LinearProgressIndicator progressExport = ViewBindings.findChildViewById(rootView, id);
      if (progressExport == null) {
        break missingId;
      }

      id = R.id.txtPercent;
      TextView txtPercent = ViewBindings.findChildViewById(rootView, id);
      if (txtPercent == null) {
        break missingId;
      }

      id = R.id.txtStage;
      TextView txtStage = ViewBindings.findChildViewById(rootView, id);
      if (txtStage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root given to bind is not a LinearLayout.
      return new LayoutMergeProcessingBinding((LinearLayout) rootView, progressExport, txtPercent,
          txtStage);
    }
    // The message names the first id whose lookup failed. For example, if txtPercent and txtStage
    // are both absent, it names txtPercent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
