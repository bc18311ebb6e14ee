/*
 * Binds layout_no_data, a LinearLayout that holds an icon image and a text view. It can be reached
 * two ways: inflate creates the layout on its own, and LayoutLibraryBinding.bind calls bind
 * directly on the view it found under R.id.layoutNoData. In that second case, the included view
 * must be a LinearLayout that contains both children. Either path ends in the private constructor,
 * which stores final references.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class LayoutNoDataBinding implements ViewBinding {
      @NonNull
      private final LinearLayout rootView;

      @NonNull
      public final ImageView icon;

      @NonNull
      public final TextView txtNoData;

      private LayoutNoDataBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
                                  @NonNull TextView txtNoData) {
            this.rootView = rootView;
            this.icon = icon;
            this.txtNoData = txtNoData;
      }

      @Override
      @NonNull
      public LinearLayout getRoot() {
            return rootView;
      }

      @NonNull
      public static LayoutNoDataBinding inflate(@NonNull LayoutInflater inflater) {
            // The one-argument form passes no parent, so the root is returned unattached.
            return inflate(inflater, null, false);
      }

      @NonNull
      public static LayoutNoDataBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attachToParent) {
            View root = inflater.inflate(R.layout.layout_no_data, parent, false);
            if (attachToParent) {
                  parent.addView(root);
            }
            return bind(root);
      }

      @NonNull
      public static LayoutNoDataBinding bind(@NonNull View rootView) {
            // Each required child is looked up in turn; a missing one breaks out to the error below.
            int id;
            missingId: {
                  id = R.id.icon;
                  // The search is limited to rootView's children. When called from
                  // LayoutLibraryBinding, it therefore covers only the included layout, not the
                  // rest of the library screen.
                  ImageView icon = ViewBindings.findChildViewById(rootView, id);
                  if (icon == null) {
                        break missingId;
                  }

                  id = R.id.txtNoData;
                  TextView txtNoData = ViewBindings.findChildViewById(rootView, id);
                  if (txtNoData == null) {
                        break missingId;
                  }

                  // The root cast throws ClassCastException for any root type other than
                  // LinearLayout.
                  return new LayoutNoDataBinding((LinearLayout) rootView, icon, txtNoData);
            }
            // An absent icon or txtNoData ends here. When called from LayoutLibraryBinding.bind,
            // this exception propagates out of that outer bind unchanged.
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
}
