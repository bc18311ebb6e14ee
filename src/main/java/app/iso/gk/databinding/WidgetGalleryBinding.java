/*
 * Gives typed fields for the views of the widget_gallery layout: a LinearLayout root, a title, a
 * status text, a refresh button, three indexed rows, three images and three names. Each inflate
 * overload builds the tree and hands it to bind. bind looks up every view once, in a fixed order,
 * and either returns a fully filled binding or throws an error naming the first id it could not
 * find. The fields are final, so they stay tied to the tree that bind saw.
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

public final class WidgetGalleryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView widgetImage0;

  @NonNull
  public final ImageView widgetImage1;

  @NonNull
  public final ImageView widgetImage2;

  @NonNull
  public final TextView widgetName0;

  @NonNull
  public final TextView widgetName1;

  @NonNull
  public final TextView widgetName2;

  @NonNull
  public final Button widgetRefresh;

  /**
   * Refers to the same LinearLayout object as rootView, exposed under the layout's own id name.
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final LinearLayout widgetRow0;

  @NonNull
  public final LinearLayout widgetRow1;

  @NonNull
  public final LinearLayout widgetRow2;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final TextView widgetTitle;

  private WidgetGalleryBinding(@NonNull LinearLayout rootView, @NonNull ImageView widgetImage0,
      @NonNull ImageView widgetImage1, @NonNull ImageView widgetImage2,
      @NonNull TextView widgetName0, @NonNull TextView widgetName1, @NonNull TextView widgetName2,
      @NonNull Button widgetRefresh, @NonNull LinearLayout widgetRoot,
      @NonNull LinearLayout widgetRow0, @NonNull LinearLayout widgetRow1,
      @NonNull LinearLayout widgetRow2, @NonNull TextView widgetStatus,
      @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.widgetImage0 = widgetImage0;
    this.widgetImage1 = widgetImage1;
    this.widgetImage2 = widgetImage2;
    this.widgetName0 = widgetName0;
    this.widgetName1 = widgetName1;
    this.widgetName2 = widgetName2;
    this.widgetRefresh = widgetRefresh;
    this.widgetRoot = widgetRoot;
    this.widgetRow0 = widgetRow0;
    this.widgetRow1 = widgetRow1;
    this.widgetRow2 = widgetRow2;
    this.widgetStatus = widgetStatus;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, so the root's
    // layout attributes are not turned into params until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, and the optional addView below does the attaching, so the root
    // is added at most once and bind always receives the layout root rather than the parent.
    View root = inflater.inflate(R.layout.widget_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetGalleryBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in this order, so when several views are absent the error names the first one
      // in this sequence. For example, if widgetImage1 and widgetTitle are both missing, id still
      // holds R.id.widgetImage1 at the break and that name is reported.
      id = R.id.widgetImage0;
      // findChildViewById searches the descendants of rootView and returns null when nothing
      // matches or the found view is absent, which is what triggers the break.
      ImageView widgetImage0 = ViewBindings.findChildViewById(rootView, id);
      if (widgetImage0 == null) {
        break missingId;
      }

      id = R.id.widgetImage1;
      ImageView widgetImage1 = ViewBindings.findChildViewById(rootView, id);
      if (widgetImage1 == null) {
        break missingId;
      }

      id = R.id.widgetImage2;
      ImageView widgetImage2 = ViewBindings.findChildViewById(rootView, id);
      if (widgetImage2 == null) {
        break missingId;
      }

      id = R.id.widgetName0;
      TextView widgetName0 = ViewBindings.findChildViewById(rootView, id);
      if (widgetName0 == null) {
        break missingId;
      }

      id = R.id.widgetName1;
      TextView widgetName1 = ViewBindings.findChildViewById(rootView, id);
      if (widgetName1 == null) {
        break missingId;
      }

      id = R.id.widgetName2;
      TextView widgetName2 = ViewBindings.findChildViewById(rootView, id);
      if (widgetName2 == null) {
        break missingId;
      }

      id = R.id.widgetRefresh;
      Button widgetRefresh = ViewBindings.findChildViewById(rootView, id);
      if (widgetRefresh == null) {
        break missingId;
      }

      // widgetRoot is the root itself, so no lookup or null check is done for it, and id keeps the
      // refresh button's id until the next lookup.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widgetRow0;
      LinearLayout widgetRow0 = ViewBindings.findChildViewById(rootView, id);
      if (widgetRow0 == null) {
        break missingId;
      }

      id = R.id.widgetRow1;
      LinearLayout widgetRow1 = ViewBindings.findChildViewById(rootView, id);
      if (widgetRow1 == null) {
        break missingId;
      }

      id = R.id.widgetRow2;
      LinearLayout widgetRow2 = ViewBindings.findChildViewById(rootView, id);
      if (widgetRow2 == null) {
        break missingId;
      }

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

      // This point is reached only when every lookup succeeded. The root is passed twice, once as
      // rootView and once as widgetRoot.
      return new WidgetGalleryBinding((LinearLayout) rootView, widgetImage0, widgetImage1,
          widgetImage2, widgetName0, widgetName1, widgetName2, widgetRefresh, widgetRoot,
          widgetRow0, widgetRow1, widgetRow2, widgetStatus, widgetTitle);
    }
    // Runs only after a break, with id holding the failed lookup. getResourceName turns it into a
    // readable package, type and entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
