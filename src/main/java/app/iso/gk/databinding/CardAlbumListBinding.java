/*
 * Wraps the album list row layout, whose root is a FrameLayout, and exposes twenty-two typed child
 * views, including row action buttons, a thumbnail and a selection overlay. inflate always ends in
 * bind, and bind checks every id before building the object, so a returned binding never has a
 * missing field. The first id that cannot be resolved stops the process with an exception that
 * names that id, and the root view is kept privately behind getRoot.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class CardAlbumListBinding implements ViewBinding {
  /**
   * Only getRoot reads this field, and getRoot returns it typed as FrameLayout to match the row
   * layout's outer container.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnExpandMedia;

  @NonNull
  public final ImageView favoriteBadge;

  @NonNull
  public final ImageView iconPhotoCount;

  @NonNull
  public final ImageView iconVideoCount;

  @NonNull
  public final LinearLayout layoutAlbumCounts;

  @NonNull
  public final ImageButton musicAlbumPlay;

  /**
   * Holds the container LinearLayout for the row's action buttons. The buttons inside it also have
   * their own fields, so callers can toggle the whole group or individual buttons.
   */
  @NonNull
  public final LinearLayout musicRowActions;

  @NonNull
  public final ImageButton musicTrackFavorite;

  @NonNull
  public final ImageButton musicTrackMore;

  @NonNull
  public final ImageButton musicTrackPin;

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
   * Typed as a bare View, which limits callers to generic View operations.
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

  @NonNull
  public final TextView txtPhotoCount;

  @NonNull
  public final TextView txtVideoCount;

  /**
   * Assigns each argument to its field with no validation. Correctness depends on bind being the
   * only caller, which the private modifier guarantees.
   */
  private CardAlbumListBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnExpandMedia,
      @NonNull ImageView favoriteBadge, @NonNull ImageView iconPhotoCount,
      @NonNull ImageView iconVideoCount, @NonNull LinearLayout layoutAlbumCounts,
      @NonNull ImageButton musicAlbumPlay, @NonNull LinearLayout musicRowActions,
      @NonNull ImageButton musicTrackFavorite, @NonNull ImageButton musicTrackMore,
      @NonNull ImageButton musicTrackPin, @NonNull View newBadge, @NonNull ImageView pinBadge,
      @NonNull ImageView play, @NonNull ImageView sdBadge, @NonNull ImageView selectionCircle,
      @NonNull View selectionOverlay, @NonNull ImageView thumbnail, @NonNull TextView txtDetails,
      @NonNull TextView txtLocation, @NonNull TextView txtName, @NonNull TextView txtPhotoCount,
      @NonNull TextView txtVideoCount) {
    this.rootView = rootView;
    this.btnExpandMedia = btnExpandMedia;
    this.favoriteBadge = favoriteBadge;
    this.iconPhotoCount = iconPhotoCount;
    this.iconVideoCount = iconVideoCount;
    this.layoutAlbumCounts = layoutAlbumCounts;
    this.musicAlbumPlay = musicAlbumPlay;
    this.musicRowActions = musicRowActions;
    this.musicTrackFavorite = musicTrackFavorite;
    this.musicTrackMore = musicTrackMore;
    this.musicTrackPin = musicTrackPin;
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
    this.txtPhotoCount = txtPhotoCount;
    this.txtVideoCount = txtVideoCount;
  }

  /**
   * Satisfies ViewBinding with a covariant FrameLayout return, handing back the exact object that
   * bind received.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflating with a null parent and no attach. The result has no layout params from
   * a parent, and the caller must place the root somewhere itself.
   */
  @NonNull
  public static CardAlbumListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because addView is called on it.
   */
  @NonNull
  public static CardAlbumListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps root pointing at the row's FrameLayout. With true,
    // the inflater would return parent, and bind would then search the wrong tree.
    View root = inflater.inflate(R.layout.card_album_list, parent, false);
    // The row is added to parent only after inflation, and this has no effect on which view is
    // bound.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every lookup must succeed before construction, and they run in the order shown. When several
   * ids are absent, the first one in this sequence is the one reported; for example, if
   * musicTrackMore and thumbnail are both absent, musicTrackMore is named.
   */
  @NonNull
  public static CardAlbumListBinding bind(@NonNull View rootView) {
    // id always holds the most recently requested id, so the code after the block knows exactly
    // which lookup returned null.
    int id;
    missingId: {
      id = R.id.btnExpandMedia;
      // A null result means no descendant has this id, and the break skips straight to the error
      // path.
      ImageButton btnExpandMedia = ViewBindings.<ImageButton>findChildViewById(rootView, id);
      if (btnExpandMedia == null) {
        break missingId;
      }

      id = R.id.favoriteBadge;
      ImageView favoriteBadge = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (favoriteBadge == null) {
        break missingId;
      }

      id = R.id.iconPhotoCount;
      ImageView iconPhotoCount = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (iconPhotoCount == null) {
        break missingId;
      }

      id = R.id.iconVideoCount;
      ImageView iconVideoCount = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (iconVideoCount == null) {
        break missingId;
      }

      id = R.id.layoutAlbumCounts;
      LinearLayout layoutAlbumCounts = ViewBindings.<LinearLayout>findChildViewById(rootView, id);
      if (layoutAlbumCounts == null) {
        break missingId;
      }

      id = R.id.musicAlbumPlay;
      ImageButton musicAlbumPlay = ViewBindings.<ImageButton>findChildViewById(rootView, id);
      if (musicAlbumPlay == null) {
        break missingId;
      }

      id = R.id.musicRowActions;
      LinearLayout musicRowActions = ViewBindings.<LinearLayout>findChildViewById(rootView, id);
      if (musicRowActions == null) {
        break missingId;
      }

      id = R.id.musicTrackFavorite;
      ImageButton musicTrackFavorite = ViewBindings.<ImageButton>findChildViewById(rootView, id);
      if (musicTrackFavorite == null) {
        break missingId;
      }

      id = R.id.musicTrackMore;
      ImageButton musicTrackMore = ViewBindings.<ImageButton>findChildViewById(rootView, id);
      if (musicTrackMore == null) {
        break missingId;
      }

      id = R.id.musicTrackPin;
      ImageButton musicTrackPin = ViewBindings.<ImageButton>findChildViewById(rootView, id);
      if (musicTrackPin == null) {
        break missingId;
      }

      id = R.id.newBadge;
      View newBadge = ViewBindings.findChildViewById(rootView, id);
      if (newBadge == null) {
        break missingId;
      }

      id = R.id.pinBadge;
      ImageView pinBadge = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (pinBadge == null) {
        break missingId;
      }

      id = R.id.play;
      ImageView play = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.sdBadge;
      ImageView sdBadge = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (sdBadge == null) {
        break missingId;
      }

      id = R.id.selectionCircle;
      ImageView selectionCircle = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (selectionCircle == null) {
        break missingId;
      }

      id = R.id.selectionOverlay;
      // This lookup has no type argument because the field is only a View.
      View selectionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (selectionOverlay == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.txtDetails;
      TextView txtDetails = ViewBindings.<TextView>findChildViewById(rootView, id);
      if (txtDetails == null) {
        break missingId;
      }

      id = R.id.txtLocation;
      TextView txtLocation = ViewBindings.<TextView>findChildViewById(rootView, id);
      if (txtLocation == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.<TextView>findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      id = R.id.txtPhotoCount;
      TextView txtPhotoCount = ViewBindings.<TextView>findChildViewById(rootView, id);
      if (txtPhotoCount == null) {
        break missingId;
      }

      id = R.id.txtVideoCount;
      TextView txtVideoCount = ViewBindings.<TextView>findChildViewById(rootView, id);
      if (txtVideoCount == null) {
        break missingId;
      }

      // If the root is not a FrameLayout, this cast throws ClassCastException, and it does so only
      // after every child lookup has passed.
      return new CardAlbumListBinding((FrameLayout) rootView, btnExpandMedia, favoriteBadge,
          iconPhotoCount, iconVideoCount, layoutAlbumCounts, musicAlbumPlay, musicRowActions,
          musicTrackFavorite, musicTrackMore, musicTrackPin, newBadge, pinBadge, play, sdBadge,
          selectionCircle, selectionOverlay, thumbnail, txtDetails, txtLocation, txtName,
          txtPhotoCount, txtVideoCount);
    }
    // The integer id is turned into its package:type/entry resource name so the failure message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
