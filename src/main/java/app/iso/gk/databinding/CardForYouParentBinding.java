/*
 * Binds the "for you" parent card, a LinearLayout that holds a title TextView and a nested
 * RecyclerView. inflate creates the layout and delegates to bind, which finds both children by id
 * before constructing the binding, so both fields are always non-null. If either child is missing,
 * bind throws and names that id.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class CardForYouParentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the inner list. Its adapter and layout manager are not set anywhere in this class, so
   * callers must configure them.
   */
  @NonNull
  public final RecyclerView recyclerViewChild;

  @NonNull
  public final TextView txtTitle;

  private CardForYouParentBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerViewChild, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.recyclerViewChild = recyclerViewChild;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardForYouParentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardForYouParentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching means root is the card's own LinearLayout, which is what bind
    // expects. A non-null parent is required when attachToParent is true.
    View root = inflater.inflate(R.layout.card_for_you_parent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardForYouParentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // recyclerViewChild is checked before txtTitle, so if both are missing, only
      // recyclerViewChild is reported.
      id = R.id.recyclerViewChild;
      RecyclerView recyclerViewChild = ViewBindings.<RecyclerView>findChildViewById(rootView, id);
      if (recyclerViewChild == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.<TextView>findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new CardForYouParentBinding((LinearLayout) rootView, recyclerViewChild, txtTitle);
    }
    // id still holds the id of the failed lookup, which is converted into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
