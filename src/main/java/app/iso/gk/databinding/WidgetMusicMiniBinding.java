/*
 * Gives typed fields for the widget_music_mini layout: a LinearLayout root plus title, status,
 * song and album texts, an artwork image, three transport image buttons and a refresh button.
 * inflate hands the new tree to bind, which fetches every view once, in a fixed order. bind either
 * returns a complete binding or throws with the resource name of the first view it could not find,
 * so the layout must contain every one of these ids.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class WidgetMusicMiniBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetAlbum;

  @NonNull
  public final ImageView widgetArtwork;

  @NonNull
  public final ImageButton widgetNext;

  @NonNull
  public final ImageButton widgetPlay;

  @NonNull
  public final ImageButton widgetPrevious;

  @NonNull
  public final Button widgetRefresh;

  /**
   * The same object as rootView, published under the layout root's id.
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetSong;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final TextView widgetTitle;

  private WidgetMusicMiniBinding(@NonNull LinearLayout rootView, @NonNull TextView widgetAlbum,
      @NonNull ImageView widgetArtwork, @NonNull ImageButton widgetNext,
      @NonNull ImageButton widgetPlay, @NonNull ImageButton widgetPrevious,
      @NonNull Button widgetRefresh, @NonNull LinearLayout widgetRoot, @NonNull TextView widgetSong,
      @NonNull TextView widgetStatus, @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.widgetAlbum = widgetAlbum;
    this.widgetArtwork = widgetArtwork;
    this.widgetNext = widgetNext;
    this.widgetPlay = widgetPlay;
    this.widgetPrevious = widgetPrevious;
    this.widgetRefresh = widgetRefresh;
    this.widgetRoot = widgetRoot;
    this.widgetSong = widgetSong;
    this.widgetStatus = widgetStatus;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetMusicMiniBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflated root gets no layout params from its XML attributes until
    // some container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetMusicMiniBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so the inflater returns the layout root itself. The addView below
    // is the only place the view joins parent, and only when attachToParent is set.
    View root = inflater.inflate(R.layout.widget_music_mini, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetMusicMiniBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Views are checked in this sequence and the first null ends the search. For example, a
      // missing widgetArtwork leaves id at R.id.widgetArtwork, and the later views are never
      // looked up.
      id = R.id.widgetAlbum;
      // Only descendants of rootView are searched, and an id not in the tree gives null.
      TextView widgetAlbum = ViewBindings.findChildViewById(rootView, id);
      if (widgetAlbum == null) {
        break missingId;
      }

      id = R.id.widgetArtwork;
      ImageView widgetArtwork = ViewBindings.findChildViewById(rootView, id);
      if (widgetArtwork == null) {
        break missingId;
      }

      id = R.id.widgetNext;
      ImageButton widgetNext = ViewBindings.findChildViewById(rootView, id);
      if (widgetNext == null) {
        break missingId;
      }

      id = R.id.widgetPlay;
      ImageButton widgetPlay = ViewBindings.findChildViewById(rootView, id);
      if (widgetPlay == null) {
        break missingId;
      }

      id = R.id.widgetPrevious;
      ImageButton widgetPrevious = ViewBindings.findChildViewById(rootView, id);
      if (widgetPrevious == null) {
        break missingId;
      }

      id = R.id.widgetRefresh;
      Button widgetRefresh = ViewBindings.findChildViewById(rootView, id);
      if (widgetRefresh == null) {
        break missingId;
      }

      // Taken from the root by cast rather than by search, so there is no failure case here and id
      // is unchanged.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widgetSong;
      TextView widgetSong = ViewBindings.findChildViewById(rootView, id);
      if (widgetSong == null) {
        break missingId;
      }

      id = R.id.widgetStatus;
      TextView widgetStatus = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatus == null) {
        break missingId;
      }

      id = R.id.widgetTitle;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      // Every lookup above succeeded. rootView goes in twice, as the root and as widgetRoot.
      return new WidgetMusicMiniBinding((LinearLayout) rootView, widgetAlbum, widgetArtwork,
          widgetNext, widgetPlay, widgetPrevious, widgetRefresh, widgetRoot, widgetSong,
          widgetStatus, widgetTitle);
    }
    // Runs only after a break, with id holding the failed lookup. The id is converted to its
    // resource name so the exception says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
