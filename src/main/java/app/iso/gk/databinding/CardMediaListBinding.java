/*
 * Binds the card_media_list layout, whose FrameLayout root holds a thumbnail, a play icon,
 * favorite, new, pin and sd badges, a selection circle and overlay, an expand button and name,
 * details and location texts. inflate builds the view tree and hands its root to bind, which
 * resolves all twelve children by id and returns a binding whose public final fields expose them.
 * If the layout lacks any of the twelve ids, bind throws rather than return a partial binding. So
 * every field is non-null once construction succeeds.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class CardMediaListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnExpandMedia;

  @NonNull
  public final ImageView iconFavorite;

  /**
   * Typed only as View, so through this field callers have View calls such as visibility and
   * background, and no widget-specific methods.
   */
  @NonNull
  public final View newBadge;

  @NonNull
  public final ImageView pinBadge;

  @NonNull
  public final ImageView play;

  @NonNull
  public final ImageView sdBadge;

  @NonNull
  public final ImageView selectionCircle;

  /**
   * Also a plain View like newBadge, so the lookup in bind accepts any widget carrying this id
   * without a type mismatch.
   */
  @NonNull
  public final View selectionOverlay;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final TextView txtDetails;

  @NonNull
  public final TextView txtLocation;

  @NonNull
  public final TextView txtName;

  /**
   * Private, so instances come only from bind, where every argument has already been found under
   * the same rootView.
   */
  private CardMediaListBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnExpandMedia, @NonNull ImageView iconFavorite,
      @NonNull View newBadge, @NonNull ImageView pinBadge, @NonNull ImageView play,
      @NonNull ImageView sdBadge, @NonNull ImageView selectionCircle,
      @NonNull View selectionOverlay, @NonNull ImageView thumbnail, @NonNull TextView txtDetails,
      @NonNull TextView txtLocation, @NonNull TextView txtName) {
    this.rootView = rootView;
    this.btnExpandMedia = btnExpandMedia;
    this.iconFavorite = iconFavorite;
    this.newBadge = newBadge;
    this.pinBadge = pinBadge;
    this.play = play;
    this.sdBadge = sdBadge;
    this.selectionCircle = selectionCircle;
    this.selectionOverlay = selectionOverlay;
    this.thumbnail = thumbnail;
    this.txtDetails = txtDetails;
    this.txtLocation = txtLocation;
    this.txtName = txtName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardMediaListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardMediaListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false so the returned view is this layout's root, which
    // bind needs; a non-null parent still provides layout params, and attachToParent true then
    // calls addView, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.card_media_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardMediaListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in field order from btnExpandMedia to txtName, and the first null decides the
    // reported id; a layout lacking both pinBadge and txtName reports only pinBadge.
    missingId: {
      id = R.id.btnExpandMedia;
      ImageButton btnExpandMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandMedia == null) {
        break missingId;
      }

      id = R.id.iconFavorite;
      ImageView iconFavorite = ViewBindings.findChildViewById(rootView, id);
      if (iconFavorite == null) {
        break missingId;
      }

      id = R.id.newBadge;
      View newBadge = ViewBindings.findChildViewById(rootView, id);
      if (newBadge == null) {
        break missingId;
      }

      id = R.id.pinBadge;
      ImageView pinBadge = ViewBindings.findChildViewById(rootView, id);
      if (pinBadge == null) {
        break missingId;
      }

      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.sdBadge;
      ImageView sdBadge = ViewBindings.findChildViewById(rootView, id);
      if (sdBadge == null) {
        break missingId;
      }

      id = R.id.selectionCircle;
      ImageView selectionCircle = ViewBindings.findChildViewById(rootView, id);
      if (selectionCircle == null) {
        break missingId;
      }

      id = R.id.selectionOverlay;
      View selectionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (selectionOverlay == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.txtDetails;
      TextView txtDetails = ViewBindings.findChildViewById(rootView, id);
      if (txtDetails == null) {
        break missingId;
      }

      id = R.id.txtLocation;
      TextView txtLocation = ViewBindings.findChildViewById(rootView, id);
      if (txtLocation == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type fails here with a
      // ClassCastException, after all twelve lookups have already succeeded.
      return new CardMediaListBinding((FrameLayout) rootView, btnExpandMedia, iconFavorite,
          newBadge, pinBadge, play, sdBadge, selectionCircle, selectionOverlay, thumbnail,
          txtDetails, txtLocation, txtName);
    }
    // getResourceName turns the numeric id into its full resource name, so the exception text
    // names the missing view instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
