/*
 * Binds the card_photo layout, whose root is a SquareMediaLayout containing a thumbnail, favorite,
 * new, pin and sd badges, a selection circle and overlay, an expand button, and a songDetails
 * container with name and duration texts. bind resolves eleven children by id and also exposes the
 * root itself as card, so the binding offers twelve public views. If any of the eleven ids is
 * missing, bind throws and names the first one missing in lookup order.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.custom.SquareMediaLayout;

public final class CardPhotoBinding implements ViewBinding {
  @NonNull
  private final SquareMediaLayout rootView;

  @NonNull
  public final ImageButton btnExpandMedia;

  /**
   * The same object as rootView: bind sets both from one cast of the root, so changes made through
   * card show up through getRoot as well.
   */
  @NonNull
  public final SquareMediaLayout card;

  @NonNull
  public final ImageView iconFavorite;

  @NonNull
  public final View newBadge;

  @NonNull
  public final ImageView pinBadge;

  @NonNull
  public final ImageView sdBadge;

  @NonNull
  public final ImageView selectionCircle;

  @NonNull
  public final View selectionOverlay;

  /**
   * Container for songName and songDuration; bind looks both texts up from rootView directly
   * rather than from inside this layout.
   */
  @NonNull
  public final LinearLayout songDetails;

  @NonNull
  public final TextView songDuration;

  @NonNull
  public final TextView songName;

  @NonNull
  public final ImageView thumbnail;

  private CardPhotoBinding(@NonNull SquareMediaLayout rootView,
      @NonNull ImageButton btnExpandMedia, @NonNull SquareMediaLayout card,
      @NonNull ImageView iconFavorite, @NonNull View newBadge, @NonNull ImageView pinBadge,
      @NonNull ImageView sdBadge, @NonNull ImageView selectionCircle,
      @NonNull View selectionOverlay, @NonNull LinearLayout songDetails,
      @NonNull TextView songDuration, @NonNull TextView songName, @NonNull ImageView thumbnail) {
    this.rootView = rootView;
    this.btnExpandMedia = btnExpandMedia;
    this.card = card;
    this.iconFavorite = iconFavorite;
    this.newBadge = newBadge;
    this.pinBadge = pinBadge;
    this.sdBadge = sdBadge;
    this.selectionCircle = selectionCircle;
    this.selectionOverlay = selectionOverlay;
    this.songDetails = songDetails;
    this.songDuration = songDuration;
    this.songName = songName;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public SquareMediaLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false so bind gets the SquareMediaLayout root rather than
    // the parent; when attachToParent is true the root is added afterwards, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.card_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardPhotoBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If iconFavorite exists but newBadge does not, id holds R.id.newBadge at the break, and the
    // root cast for card has already run by then.
    missingId: {
      id = R.id.btnExpandMedia;
      ImageButton btnExpandMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandMedia == null) {
        break missingId;
      }

      // The root is cast here, after btnExpandMedia is found and before the other lookups. A
      // missing btnExpandMedia is therefore reported before any type problem. A root that is not a
      // SquareMediaLayout fails at this line with a ClassCastException.
      SquareMediaLayout card = (SquareMediaLayout) rootView;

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

      id = R.id.songDetails;
      LinearLayout songDetails = ViewBindings.findChildViewById(rootView, id);
      if (songDetails == null) {
        break missingId;
      }

      id = R.id.songDuration;
      TextView songDuration = ViewBindings.findChildViewById(rootView, id);
      if (songDuration == null) {
        break missingId;
      }

      id = R.id.songName;
      TextView songName = ViewBindings.findChildViewById(rootView, id);
      if (songName == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      // card and the cast root are the same view, passed twice so the constructor can fill both
      // rootView and card.
      return new CardPhotoBinding((SquareMediaLayout) rootView, btnExpandMedia, card, iconFavorite,
          newBadge, pinBadge, sdBadge, selectionCircle, selectionOverlay, songDetails, songDuration,
          songName, thumbnail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
