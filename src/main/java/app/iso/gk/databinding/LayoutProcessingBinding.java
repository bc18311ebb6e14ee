/*
 * Binds the processing layout's progress bar and two text views to typed fields, so callers reach
 * them without lookups. Callers either inflate the layout, optionally attaching it to a parent, or
 * bind a view that already exists. Both paths end in bind, which checks that each required child
 * exists and throws an exception naming the first one that is absent.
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

public final class LayoutProcessingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearProgressIndicator progressExport;

  @NonNull
  public final TextView txtPercent;

  @NonNull
  public final TextView txtStage;

  private LayoutProcessingBinding(@NonNull LinearLayout rootView,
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
  public static LayoutProcessingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProcessingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params from it. Attaching stays false so
    // that inflate returns the layout root itself rather than the parent, and the root is added by
    // hand below. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.layout_processing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProcessingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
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

      // The cast requires rootView to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new LayoutProcessingBinding((LinearLayout) rootView, progressExport, txtPercent,
          txtStage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
