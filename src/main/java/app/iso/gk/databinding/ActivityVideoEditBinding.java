/*
 * Gives typed references to the views of the activity_video_edit layout: the player, a speed panel
 * with its preview text and buttons, a Compose top bar and five included sub-layouts. Either
 * inflate overload inflates that layout and hands the result to bind. bind looks up each required
 * child by id in a fixed order and wraps each included sub-layout in its own binding as soon as
 * its view is found. It then builds the instance through the private constructor, so every field
 * is final and set once. The first missing child stops binding and raises an exception naming that
 * id.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityVideoEditBinding implements ViewBinding {
  /**
   * The layout's root; bind casts the passed view to RelativeLayout, so a root of another type
   * fails there with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton btnApplySpeed;

  @NonNull
  public final ImageButton btnCancelSpeed;

  @NonNull
  public final LayoutBackgroundMusicBinding layoutBackgroundMusic;

  /**
   * Holds the binding that LayoutVideoEditorSharedToolsBinding.bind builds from the view with id
   * layoutBottom, so the field name follows the id rather than the binding type.
   */
  @NonNull
  public final LayoutVideoEditorSharedToolsBinding layoutBottom;

  @NonNull
  public final LayoutCropVideoBinding layoutCropVideo;

  @NonNull
  public final LayoutProcessingBinding layoutProcessing;

  /**
   * Unlike the sub-layout fields, this is the ComposeView itself, not a wrapping binding.
   */
  @NonNull
  public final ComposeView layoutTop;

  @NonNull
  public final LayoutTrimVideoBinding layoutTrimVideo;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final LinearLayout speedEditPanel;

  @NonNull
  public final TextView txtSpeedPreview;

  /**
   * Only bind calls this, after all eleven lookups have succeeded, so no argument arrives null.
   */
  private ActivityVideoEditBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton btnApplySpeed, @NonNull ImageButton btnCancelSpeed,
      @NonNull LayoutBackgroundMusicBinding layoutBackgroundMusic,
      @NonNull LayoutVideoEditorSharedToolsBinding layoutBottom,
      @NonNull LayoutCropVideoBinding layoutCropVideo,
      @NonNull LayoutProcessingBinding layoutProcessing, @NonNull ComposeView layoutTop,
      @NonNull LayoutTrimVideoBinding layoutTrimVideo, @NonNull PlayerView playerView,
      @NonNull LinearLayout speedEditPanel, @NonNull TextView txtSpeedPreview) {
    this.rootView = rootView;
    this.btnApplySpeed = btnApplySpeed;
    this.btnCancelSpeed = btnCancelSpeed;
    this.layoutBackgroundMusic = layoutBackgroundMusic;
    this.layoutBottom = layoutBottom;
    this.layoutCropVideo = layoutCropVideo;
    this.layoutProcessing = layoutProcessing;
    this.layoutTop = layoutTop;
    this.layoutTrimVideo = layoutTrimVideo;
    this.playerView = playerView;
    this.speedEditPanel = speedEditPanel;
    this.txtSpeedPreview = txtSpeedPreview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attachToParent is true, because attach true would make
    // inflate return the parent instead of the layout's root. A non-null parent still lets the
    // inflater build layout params for the root.
    View root = inflater.inflate(R.layout.activity_video_edit, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoEditBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.btnApplySpeed;
      // Lookups run in this order, so when several views are missing the error names the first
      // reached; with btnApplySpeed and playerView both absent, it names btnApplySpeed.
      MaterialButton btnApplySpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnApplySpeed == null) {
        break missingId;
      }

      id = R.id.btnCancelSpeed;
      ImageButton btnCancelSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSpeed == null) {
        break missingId;
      }

      id = R.id.layoutBackgroundMusic;
      View layoutBackgroundMusic = ViewBindings.findChildViewById(rootView, id);
      if (layoutBackgroundMusic == null) {
        break missingId;
      }
      // Each nested bind runs right after its own null check; if one throws, every later lookup is
      // skipped and the error comes from that nested binding, not from the message below.
      LayoutBackgroundMusicBinding layoutBackgroundMusicBinding = LayoutBackgroundMusicBinding.bind(layoutBackgroundMusic);

      id = R.id.layoutBottom;
      View layoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottom == null) {
        break missingId;
      }
      LayoutVideoEditorSharedToolsBinding layoutBottomBinding = LayoutVideoEditorSharedToolsBinding.bind(layoutBottom);

      id = R.id.layoutCropVideo;
      View layoutCropVideo = ViewBindings.findChildViewById(rootView, id);
      if (layoutCropVideo == null) {
        break missingId;
      }
      LayoutCropVideoBinding layoutCropVideoBinding = LayoutCropVideoBinding.bind(layoutCropVideo);

      id = R.id.layoutProcessing;
      View layoutProcessing = ViewBindings.findChildViewById(rootView, id);
      if (layoutProcessing == null) {
        break missingId;
      }
      LayoutProcessingBinding layoutProcessingBinding = LayoutProcessingBinding.bind(layoutProcessing);

      id = R.id.layoutTop;
      ComposeView layoutTop = ViewBindings.findChildViewById(rootView, id);
      if (layoutTop == null) {
        break missingId;
      }

      id = R.id.layoutTrimVideo;
      View layoutTrimVideo = ViewBindings.findChildViewById(rootView, id);
      if (layoutTrimVideo == null) {
        break missingId;
      }
      LayoutTrimVideoBinding layoutTrimVideoBinding = LayoutTrimVideoBinding.bind(layoutTrimVideo);

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.speedEditPanel;
      LinearLayout speedEditPanel = ViewBindings.findChildViewById(rootView, id);
      if (speedEditPanel == null) {
        break missingId;
      }

      id = R.id.txtSpeedPreview;
      TextView txtSpeedPreview = ViewBindings.findChildViewById(rootView, id);
      if (txtSpeedPreview == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null views and all five nested binds
      // returned.
      return new ActivityVideoEditBinding((RelativeLayout) rootView, btnApplySpeed, btnCancelSpeed,
          layoutBackgroundMusicBinding, layoutBottomBinding, layoutCropVideoBinding,
          layoutProcessingBinding, layoutTop, layoutTrimVideoBinding, playerView, speedEditPanel,
          txtSpeedPreview);
    }
    // id still holds the value set just before the failed lookup; getResourceName turns it into a
    // readable name of the form package:id/name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
