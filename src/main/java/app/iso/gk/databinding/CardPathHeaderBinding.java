/*
 * Binds the card_path_header layout, whose LinearLayout root holds a collapse toggle image, a
 * RecyclerView of subfolder shortcuts and three text views for the path name, full path and count.
 * Both inflate overloads end in bind, which resolves the five children by id in declaration order.
 * bind builds the binding only when all five exist. The RecyclerView is exposed as found; this
 * class sets no adapter or layout manager on it.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class CardPathHeaderBinding implements ViewBinding {
  /**
   * Unlike the card layouts beside it, the root here is a LinearLayout; bind casts to that type,
   * and getRoot returns it typed as such.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnToggleCollapse;

  @NonNull
  public final RecyclerView subfolderShortcuts;

  @NonNull
  public final TextView txtFullPath;

  @NonNull
  public final TextView txtPathCount;

  @NonNull
  public final TextView txtPathName;

  private CardPathHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnToggleCollapse, @NonNull RecyclerView subfolderShortcuts,
      @NonNull TextView txtFullPath, @NonNull TextView txtPathCount,
      @NonNull TextView txtPathName) {
    this.rootView = rootView;
    this.btnToggleCollapse = btnToggleCollapse;
    this.subfolderShortcuts = subfolderShortcuts;
    this.txtFullPath = txtFullPath;
    this.txtPathCount = txtPathCount;
    this.txtPathName = txtPathName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardPathHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attach set to false so that bind receives the layout root and not the
   * parent; with attachToParent true the root is added by hand, so parent must then be non-null.
   */
  @NonNull
  public static CardPathHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.card_path_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardPathHeaderBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The first missing id wins; if btnToggleCollapse is found but subfolderShortcuts is not, the
    // message names subfolderShortcuts and the three text lookups are skipped.
    missingId: {
      id = R.id.btnToggleCollapse;
      ImageView btnToggleCollapse = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleCollapse == null) {
        break missingId;
      }

      id = R.id.subfolderShortcuts;
      RecyclerView subfolderShortcuts = ViewBindings.findChildViewById(rootView, id);
      if (subfolderShortcuts == null) {
        break missingId;
      }

      id = R.id.txtFullPath;
      TextView txtFullPath = ViewBindings.findChildViewById(rootView, id);
      if (txtFullPath == null) {
        break missingId;
      }

      id = R.id.txtPathCount;
      TextView txtPathCount = ViewBindings.findChildViewById(rootView, id);
      if (txtPathCount == null) {
        break missingId;
      }

      id = R.id.txtPathName;
      TextView txtPathName = ViewBindings.findChildViewById(rootView, id);
      if (txtPathName == null) {
        break missingId;
      }

      return new CardPathHeaderBinding((LinearLayout) rootView, btnToggleCollapse,
          subfolderShortcuts, txtFullPath, txtPathCount, txtPathName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
