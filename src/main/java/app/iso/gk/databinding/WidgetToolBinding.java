/*
 * Inflates the widget_tool layout and resolves its status text, title text, icon and open button
 * into typed final fields, so callers skip repeated view lookups. Both inflate overloads end in
 * bind, which looks up each required child in turn and fails with the resource name of the first
 * one it cannot find. getRoot returns the outer LinearLayout, which is also exposed as widgetRoot.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class WidgetToolBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final TextView widgetTitle;

  @NonNull
  public final ImageView widgetToolIcon;

  @NonNull
  public final Button widgetToolOpen;

  private WidgetToolBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout widgetRoot,
      @NonNull TextView widgetStatus, @NonNull TextView widgetTitle,
      @NonNull ImageView widgetToolIcon, @NonNull Button widgetToolOpen) {
    this.rootView = rootView;
    this.widgetRoot = widgetRoot;
    this.widgetStatus = widgetStatus;
    this.widgetTitle = widgetTitle;
    this.widgetToolIcon = widgetToolIcon;
    this.widgetToolOpen = widgetToolOpen;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetToolBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout root gets no parent-specific layout params and is
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetToolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and adding afterwards makes the returned view always the layout root, not
    // the parent, which is what bind expects; with attachToParent true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.widget_tool, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetToolBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure path can report which view is missing.
    int id;
    // Any break leaves this block and skips the return, so id still holds the lookup that failed.
    missingId: {
      // A root that is not a LinearLayout throws ClassCastException here, before any child lookup.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widgetStatus;
      TextView widgetStatus = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatus == null) {
        break missingId;
      }

      id = R.id.widgetTitle;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      id = R.id.widgetToolIcon;
      ImageView widgetToolIcon = ViewBindings.findChildViewById(rootView, id);
      if (widgetToolIcon == null) {
        break missingId;
      }

      id = R.id.widgetToolOpen;
      Button widgetToolOpen = ViewBindings.findChildViewById(rootView, id);
      if (widgetToolOpen == null) {
        break missingId;
      }

      return new WidgetToolBinding((LinearLayout) rootView, widgetRoot, widgetStatus, widgetTitle,
          widgetToolIcon, widgetToolOpen);
    }
    // If, for example, only the title lookup fails, id is R.id.widgetTitle and the message carries
    // that entry's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
