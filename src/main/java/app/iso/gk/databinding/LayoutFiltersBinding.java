/*
 * Binds layout_filters, whose root is a LinearLayout, to typed fields. inflate expands the
 * resource and passes the root to bind, which looks up the one required child and builds the
 * binding. The parent field and getRoot return the same root view.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class LayoutFiltersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout parent;

  @NonNull
  public final ComposeView photoFilterDrawer;

  private LayoutFiltersBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout parent,
      @NonNull ComposeView photoFilterDrawer) {
    this.rootView = rootView;
    this.parent = parent;
    this.photoFilterDrawer = photoFilterDrawer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFiltersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFiltersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_filters, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFiltersBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      // No lookup is done for parent, since it is the root itself. A root that is not a
      // LinearLayout therefore fails here with ClassCastException before any id is checked.
      LinearLayout parent = (LinearLayout) rootView;

      id = R.id.photoFilterDrawer;
      ComposeView photoFilterDrawer = ViewBindings.findChildViewById(rootView, id);
      if (photoFilterDrawer == null) {
        break missingId;
      }

      return new LayoutFiltersBinding((LinearLayout) rootView, parent, photoFilterDrawer);
    }
    // photoFilterDrawer is the only id this method assigns, so the message always names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
