/*
 * Holds typed references to the views of the card_gallery_pager layout: a FrameLayout root with a
 * play image, a play-video text, a volume button, a controls container, a media player frame and a
 * zoomable thumbnail. Both inflate overloads build the view tree and pass its root to bind. bind
 * looks up all six children by id in a fixed order and builds the binding only when every one is
 * found. Callers then reach the views through the public final fields, and reach the root through
 * getRoot; none of these references change after construction.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

import com.otaliastudios.zoom.ZoomImageView;

public final class CardGalleryPagerBinding implements ViewBinding {
  /**
   * Root of the inflated layout, also returned by getRoot; bind casts the given view to
   * FrameLayout, so the layout root must be that type or a ClassCastException follows.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final TextView btnPlayVideo;

  @NonNull
  public final ImageButton btnVolume;

  @NonNull
  public final RelativeLayout layoutControlsVideo;

  @NonNull
  public final FrameLayout mediaPlayer;

  @NonNull
  public final ZoomImageView thumbnail;

  private CardGalleryPagerBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnPlay,
      @NonNull TextView btnPlayVideo, @NonNull ImageButton btnVolume,
      @NonNull RelativeLayout layoutControlsVideo, @NonNull FrameLayout mediaPlayer,
      @NonNull ZoomImageView thumbnail) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.btnPlayVideo = btnPlayVideo;
    this.btnVolume = btnVolume;
    this.layoutControlsVideo = layoutControlsVideo;
    this.mediaPlayer = mediaPlayer;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardGalleryPagerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attach set to false, so the inflater returns the layout root rather than
   * the parent, while a non-null parent still supplies layout params; attaching is then done by
   * hand, which needs a non-null parent whenever attachToParent is true.
   */
  @NonNull
  public static CardGalleryPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.card_gallery_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardGalleryPagerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // A break skips the return and goes to the throw below, with id naming the view just looked
    // up; for example, if btnPlay is found but btnPlayVideo is not, the message names btnPlayVideo
    // and the remaining lookups never run.
    missingId: {
      id = R.id.btnPlay;
      ImageView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnPlayVideo;
      TextView btnPlayVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayVideo == null) {
        break missingId;
      }

      id = R.id.btnVolume;
      ImageButton btnVolume = ViewBindings.findChildViewById(rootView, id);
      if (btnVolume == null) {
        break missingId;
      }

      id = R.id.layoutControlsVideo;
      RelativeLayout layoutControlsVideo = ViewBindings.findChildViewById(rootView, id);
      if (layoutControlsVideo == null) {
        break missingId;
      }

      id = R.id.mediaPlayer;
      FrameLayout mediaPlayer = ViewBindings.findChildViewById(rootView, id);
      if (mediaPlayer == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ZoomImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      return new CardGalleryPagerBinding((FrameLayout) rootView, btnPlay, btnPlayVideo, btnVolume,
          layoutControlsVideo, mediaPlayer, thumbnail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
