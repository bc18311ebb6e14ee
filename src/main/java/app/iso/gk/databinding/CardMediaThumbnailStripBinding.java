/*
 * Binds the card_media_thumbnail_strip layout: a FrameLayout root holding a thumbnail, a play
 * icon, a favorite icon and a selection overlay. inflate creates the view tree and bind collects
 * the four children by id. bind returns a binding only when every child exists; otherwise it
 * throws with the name of the first one missing.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class CardMediaThumbnailStripBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView favorite;

  @NonNull
  public final ImageView play;

  @NonNull
  public final View selectionOverlay;

  @NonNull
  public final ImageView thumbnail;

  private CardMediaThumbnailStripBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView favorite, @NonNull ImageView play, @NonNull View selectionOverlay,
      @NonNull ImageView thumbnail) {
    this.rootView = rootView;
    this.favorite = favorite;
    this.play = play;
    this.selectionOverlay = selectionOverlay;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardMediaThumbnailStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardMediaThumbnailStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned view is this layout's root, which bind needs; a true
    // attachToParent then adds it to parent, which must not be null in that case.
    View root = inflater.inflate(R.layout.card_media_thumbnail_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardMediaThumbnailStripBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run favorite, play, selectionOverlay, thumbnail; a break on any of them leaves id
    // naming that view, and the message below reports it.
    missingId: {
      id = R.id.favorite;
      ImageView favorite = ViewBindings.findChildViewById(rootView, id);
      if (favorite == null) {
        break missingId;
      }

      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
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

      // The root must be a FrameLayout for this cast to succeed; otherwise a ClassCastException is
      // thrown even though all four children were found.
      return new CardMediaThumbnailStripBinding((FrameLayout) rootView, favorite, play,
          selectionOverlay, thumbnail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
