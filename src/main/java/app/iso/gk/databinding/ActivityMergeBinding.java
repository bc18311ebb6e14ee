/*
 * Inflates the activity_merge layout and resolves its required children into typed final fields: a
 * player view, an audio waveform view, several Compose hosts, a RecyclerView, card and scroll
 * containers, and a nested binding for an included processing layout. Both inflate overloads end
 * in bind, the only place an instance is built, which throws a NullPointerException naming the
 * first missing ID. The root RelativeLayout is exposed through getRoot and also as the field main,
 * which is the same object.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.custom.AudioWaveView;
import app.iso.gk.ui.edit.MergePlaybackPanel;
import app.iso.gk.utils.SelectionActionScrollView;

import com.google.android.material.card.MaterialCardView;

public final class ActivityMergeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AudioWaveView audioView;

  @NonNull
  public final ImageView btnDeleteAudio;

  @NonNull
  public final ComposeView btnNextClip;

  @NonNull
  public final ComposeView btnPreviewMute;

  @NonNull
  public final ComposeView btnPreviewPlayPause;

  @NonNull
  public final ComposeView btnPreviousClip;

  @NonNull
  public final LinearLayout btns;

  @NonNull
  public final MaterialCardView layoutBackgroundAudio;

  @NonNull
  public final SelectionActionScrollView layoutBtnGeneral;

  /**
   * Holds a nested binding rather than a View, so the included layout's children are reached as
   * fields of layoutProcessing and its root through layoutProcessing.getRoot().
   */
  @NonNull
  public final LayoutProcessingBinding layoutProcessing;

  @NonNull
  public final ComposeView layoutTop;

  /**
   * Same instance as rootView: bind fills it by casting the root, not by a child lookup.
   */
  @NonNull
  public final RelativeLayout main;

  /**
   * Typed only as View, so any view class with this ID passes bind and callers get just the base
   * View API.
   */
  @NonNull
  public final View mergeGestures;

  @NonNull
  public final MergePlaybackPanel mergePlayback;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView txtAddBackgroundMusic;

  @NonNull
  public final ComposeView videoEditorTools;

  /**
   * Private, so every instance comes from bind, which has already rejected null for each argument.
   */
  private ActivityMergeBinding(@NonNull RelativeLayout rootView, @NonNull AudioWaveView audioView,
      @NonNull ImageView btnDeleteAudio, @NonNull ComposeView btnNextClip,
      @NonNull ComposeView btnPreviewMute, @NonNull ComposeView btnPreviewPlayPause,
      @NonNull ComposeView btnPreviousClip, @NonNull LinearLayout btns,
      @NonNull MaterialCardView layoutBackgroundAudio,
      @NonNull SelectionActionScrollView layoutBtnGeneral,
      @NonNull LayoutProcessingBinding layoutProcessing, @NonNull ComposeView layoutTop,
      @NonNull RelativeLayout main, @NonNull View mergeGestures,
      @NonNull MergePlaybackPanel mergePlayback, @NonNull PlayerView playerView,
      @NonNull RecyclerView recyclerView, @NonNull TextView txtAddBackgroundMusic,
      @NonNull ComposeView videoEditorTools) {
    this.rootView = rootView;
    this.audioView = audioView;
    this.btnDeleteAudio = btnDeleteAudio;
    this.btnNextClip = btnNextClip;
    this.btnPreviewMute = btnPreviewMute;
    this.btnPreviewPlayPause = btnPreviewPlayPause;
    this.btnPreviousClip = btnPreviousClip;
    this.btns = btns;
    this.layoutBackgroundAudio = layoutBackgroundAudio;
    this.layoutBtnGeneral = layoutBtnGeneral;
    this.layoutProcessing = layoutProcessing;
    this.layoutTop = layoutTop;
    this.main = main;
    this.mergeGestures = mergeGestures;
    this.mergePlayback = mergePlayback;
    this.playerView = playerView;
    this.recyclerView = recyclerView;
    this.txtAddBackgroundMusic = txtAddBackgroundMusic;
    this.videoEditorTools = videoEditorTools;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMergeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMergeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the layout's own root is returned; the parent, if any, only
    // supplies layout params until the explicit addView below.
    View root = inflater.inflate(R.layout.activity_merge, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a RelativeLayout; a different root type fails at the cast for main with
   * ClassCastException, not with the missing-view NullPointerException.
   */
  @NonNull
  public static ActivityMergeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup records its ID in id before searching, and a null result breaks out of this
    // labeled block to the error code below. Order is fixed, so with audioView and
    // videoEditorTools both missing, the message names audioView.
    missingId: {
      id = R.id.audioView;
      AudioWaveView audioView = ViewBindings.findChildViewById(rootView, id);
      if (audioView == null) {
        break missingId;
      }

      id = R.id.btnDeleteAudio;
      ImageView btnDeleteAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAudio == null) {
        break missingId;
      }

      id = R.id.btnNextClip;
      ComposeView btnNextClip = ViewBindings.findChildViewById(rootView, id);
      if (btnNextClip == null) {
        break missingId;
      }

      id = R.id.btnPreviewMute;
      ComposeView btnPreviewMute = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewMute == null) {
        break missingId;
      }

      id = R.id.btnPreviewPlayPause;
      ComposeView btnPreviewPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPreviousClip;
      ComposeView btnPreviousClip = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviousClip == null) {
        break missingId;
      }

      id = R.id.btns;
      LinearLayout btns = ViewBindings.findChildViewById(rootView, id);
      if (btns == null) {
        break missingId;
      }

      id = R.id.layoutBackgroundAudio;
      MaterialCardView layoutBackgroundAudio = ViewBindings.findChildViewById(rootView, id);
      if (layoutBackgroundAudio == null) {
        break missingId;
      }

      id = R.id.layoutBtnGeneral;
      SelectionActionScrollView layoutBtnGeneral = ViewBindings.findChildViewById(rootView, id);
      if (layoutBtnGeneral == null) {
        break missingId;
      }

      id = R.id.layoutProcessing;
      // Looked up as a plain View because it is the root of an included layout; it is then passed
      // to LayoutProcessingBinding.bind, and that binding, not the View, goes to the constructor.
      View layoutProcessing = ViewBindings.findChildViewById(rootView, id);
      if (layoutProcessing == null) {
        break missingId;
      }
      LayoutProcessingBinding binding_layoutProcessing = LayoutProcessingBinding.bind(layoutProcessing);

      id = R.id.layoutTop;
      ComposeView layoutTop = ViewBindings.findChildViewById(rootView, id);
      if (layoutTop == null) {
        break missingId;
      }

      // The root's own ID cannot be matched by findChildViewById, which searches only descendants,
      // so main comes from casting rootView.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.mergeGestures;
      View mergeGestures = ViewBindings.findChildViewById(rootView, id);
      if (mergeGestures == null) {
        break missingId;
      }

      id = R.id.mergePlayback;
      MergePlaybackPanel mergePlayback = ViewBindings.findChildViewById(rootView, id);
      if (mergePlayback == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.txtAddBackgroundMusic;
      TextView txtAddBackgroundMusic = ViewBindings.findChildViewById(rootView, id);
      if (txtAddBackgroundMusic == null) {
        break missingId;
      }

      id = R.id.videoEditorTools;
      ComposeView videoEditorTools = ViewBindings.findChildViewById(rootView, id);
      if (videoEditorTools == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the root is cast again for the private rootView
      // field, giving the same instance as main.
      return new ActivityMergeBinding((RelativeLayout) rootView, audioView, btnDeleteAudio,
          btnNextClip, btnPreviewMute, btnPreviewPlayPause, btnPreviousClip, btns,
          layoutBackgroundAudio, layoutBtnGeneral, binding_layoutProcessing, layoutTop, main,
          mergeGestures, mergePlayback, playerView, recyclerView, txtAddBackgroundMusic,
          videoEditorTools);
    }
    // Reached only through a break, so id is the first ID that returned null; getResourceName
    // gives its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
