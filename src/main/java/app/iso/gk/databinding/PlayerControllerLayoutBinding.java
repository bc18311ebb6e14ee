/*
 * Binds the player_controller_layout: a FrameLayout root holding a volume button, a play/pause
 * button, a DefaultTimeBar and two text views. inflate builds the tree and bind looks up the five
 * child ids in order, throwing a NullPointerException that names the first one missing. The root
 * is stored twice, as rootView and as playerControlsBackground.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class PlayerControllerLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnVolumeControl;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final ImageButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final DefaultTimeBar exoProgress;

  /**
   * The same object as rootView; bind assigns both from the root view, so this is never a separate
   * child.
   */
  @NonNull
  public final FrameLayout playerControlsBackground;

  private PlayerControllerLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnVolumeControl, @NonNull TextView exoDuration,
      @NonNull ImageButton exoPlayPause, @NonNull TextView exoPosition,
      @NonNull DefaultTimeBar exoProgress, @NonNull FrameLayout playerControlsBackground) {
    this.rootView = rootView;
    this.btnVolumeControl = btnVolumeControl;
    this.exoDuration = exoDuration;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoProgress = exoProgress;
    this.playerControlsBackground = playerControlsBackground;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerControllerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerControllerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the FrameLayout root, which bind needs for its
    // cast.
    View root = inflater.inflate(R.layout.player_controller_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerControllerLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: any null lookup breaks to the error path with id still holding the missing
    // resource.
    missingId: {
      id = R.id.btnVolumeControl;
      ImageButton btnVolumeControl = ViewBindings.findChildViewById(rootView, id);
      if (btnVolumeControl == null) {
        break missingId;
      }

      // The field exoDuration is filled from R.id.exo_duration; only the id matters to the lookup,
      // not the field name.
      id = R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = R.id.exo_play_pause;
      ImageButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_progress;
      // A view of another class under exo_progress throws ClassCastException at this assignment
      // rather than reaching the missing-id error.
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      // The root is not looked up by id but cast directly, so it must be a FrameLayout.
      FrameLayout playerControlsBackground = (FrameLayout) rootView;

      return new PlayerControllerLayoutBinding((FrameLayout) rootView, btnVolumeControl,
          exoDuration, exoPlayPause, exoPosition, exoProgress, playerControlsBackground);
    }
    // Only reached after a break; id names the first of the five child ids that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
