/*
 * Binds the card_video layout, a SquareMediaLayout root with a thumbnail, a play button, a
 * duration text, favorite, new, pin and sd badges, a selection circle and overlay, and an expand
 * button. bind checks ten child ids in declaration order, then returns a binding that also exposes
 * the root as card. The first id not found aborts bind with an exception naming it. All fields are
 * final and set once, so a binding stays tied to the view tree it was built from.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.custom.SquareMediaLayout;

public final class CardVideoBinding implements ViewBinding {
  @NonNull
  private final SquareMediaLayout rootView;

  @NonNull
  public final ImageButton btnExpandMedia;

  /**
   * The same view as rootView, filled from the single cast in bind; getRoot and card return one
   * object.
   */
  @NonNull
  public final SquareMediaLayout card;

  @NonNull
  public final ImageView iconFavorite;

  @NonNull
  public final View newBadge;

  @NonNull
  public final ImageView pinBadge;

  /**
   * Typed ImageButton here, whereas the list and strip bindings use ImageView for play; the lookup
   * in bind assigns to ImageButton, so the layout's play view must be one or a ClassCastException
   * follows.
   */
  @NonNull
  public final ImageButton play;

  @NonNull
  public final ImageView sdBadge;

  @NonNull
  public final ImageView selectionCircle;

  @NonNull
  public final View selectionOverlay;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final TextView txtDuration;

  private CardVideoBinding(@NonNull SquareMediaLayout rootView,
      @NonNull ImageButton btnExpandMedia, @NonNull SquareMediaLayout card,
      @NonNull ImageView iconFavorite, @NonNull View newBadge, @NonNull ImageView pinBadge,
      @NonNull ImageButton play, @NonNull ImageView sdBadge, @NonNull ImageView selectionCircle,
      @NonNull View selectionOverlay, @NonNull ImageView thumbnail, @NonNull TextView txtDuration) {
    this.rootView = rootView;
    this.btnExpandMedia = btnExpandMedia;
    this.card = card;
    this.iconFavorite = iconFavorite;
    this.newBadge = newBadge;
    this.pinBadge = pinBadge;
    this.play = play;
    this.sdBadge = sdBadge;
    this.selectionCircle = selectionCircle;
    this.selectionOverlay = selectionOverlay;
    this.thumbnail = thumbnail;
    this.txtDuration = txtDuration;
  }

  @Override
  @NonNull
  public SquareMediaLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false so the returned view is the layout root that bind
    // expects; attaching afterwards with attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.card_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardVideoBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If play is missing, id holds R.id.play at the break, the later lookups from sdBadge to
    // txtDuration never run, and the message names play.
    missingId: {
      id = R.id.btnExpandMedia;
      ImageButton btnExpandMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandMedia == null) {
        break missingId;
      }

      // Cast only after btnExpandMedia is found, so a missing expand button is reported before any
      // root-type mismatch; a root that is not a SquareMediaLayout throws ClassCastException here.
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

      id = R.id.play;
      ImageButton play = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.txtDuration;
      TextView txtDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtDuration == null) {
        break missingId;
      }

      return new CardVideoBinding((SquareMediaLayout) rootView, btnExpandMedia, card, iconFavorite,
          newBadge, pinBadge, play, sdBadge, selectionCircle, selectionOverlay, thumbnail,
          txtDuration);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
