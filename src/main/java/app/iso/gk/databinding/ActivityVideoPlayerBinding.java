/*
 * Binds the activity_video_player layout to typed fields, so callers can reach each of its views
 * without repeated lookups. Callers either inflate the layout through one of the two inflate
 * methods or hand an existing root to bind. Both paths end in bind, which looks up each required
 * id beneath the root, casts the root itself to ViewerMediaLayout, and only then calls the private
 * constructor. A single missing id stops binding with a NullPointerException naming that id, so
 * every returned binding has every field set. The object holds view references only, keeps no
 * other state and never changes after construction.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.custom.ViewerGestureLayout;
import app.iso.gk.ui.custom.ViewerMediaLayout;
import app.iso.gk.ui.viewer.SharedViewerAbControls;
import app.iso.gk.ui.viewer.SharedViewerAbLoopButton;
import app.iso.gk.ui.viewer.SharedViewerActionBar;
import app.iso.gk.ui.viewer.SharedViewerActionButton;
import app.iso.gk.ui.viewer.SharedViewerHeader;
import app.iso.gk.ui.viewer.SharedViewerOverlayLabel;
import app.iso.gk.ui.viewer.SharedViewerPlaybackButton;
import app.iso.gk.ui.viewer.SharedViewerPlaybackLayout;
import app.iso.gk.ui.viewer.SharedViewerPlaybackModeButton;
import app.iso.gk.ui.viewer.SharedViewerSeekBar;
import app.iso.gk.ui.viewer.SharedViewerSelectionButton;
import app.iso.gk.ui.viewer.SharedViewerThumbnailSidebar;
import app.iso.gk.ui.viewer.SharedViewerThumbnailStrip;
import app.iso.gk.ui.viewer.SharedViewerThumbnailToolbar;
import app.iso.gk.ui.viewer.SharedViewerTimeLabel;
import app.iso.gk.ui.viewer.SharedViewerTitle;

import com.otaliastudios.zoom.ZoomImageView;

/**
 * Implements ViewBinding so generic code can get the root through getRoot. All public fields are
 * final and point into the one hierarchy under rootView, so a layout inflated again needs a new
 * binding.
 */
public final class ActivityVideoPlayerBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy, kept private and returned by getRoot. It is the same object as
   * the public parent field, because bind passes the cast root for both.
   */
  @NonNull
  private final ViewerMediaLayout rootView;

  /**
   * Found by id beneath the root, like every other public field except parent. Its declared type
   * must match the view class used in the layout, or the assignment in bind fails with a
   * ClassCastException.
   */
  @NonNull
  public final SharedViewerAbControls abTimeControls;

  @NonNull
  public final SharedViewerActionBar bottomToolbar;

  @NonNull
  public final SharedViewerAbLoopButton btnAbLoop;

  /**
   * Most button fields share SharedViewerActionButton, so code can treat them through one type.
   * btnAbLoop, btnMultiSelectCurrent, btnPlaybackMode and btnVideoPlayPause each have their own
   * class.
   */
  @NonNull
  public final SharedViewerActionButton btnCancelSelection;

  @NonNull
  public final SharedViewerActionButton btnCloseSplit;

  @NonNull
  public final SharedViewerActionButton btnCopy;

  @NonNull
  public final SharedViewerActionButton btnDelete;

  @NonNull
  public final SharedViewerActionButton btnDetails;

  @NonNull
  public final SharedViewerActionButton btnEdit;

  @NonNull
  public final SharedViewerActionButton btnExtractText;

  @NonNull
  public final SharedViewerActionButton btnFavorite;

  @NonNull
  public final SharedViewerActionButton btnFinish;

  @NonNull
  public final SharedViewerActionButton btnMediaLocation;

  @NonNull
  public final SharedViewerActionButton btnMoreActions;

  @NonNull
  public final SharedViewerActionButton btnMove;

  @NonNull
  public final SharedViewerActionButton btnMultiSelect;

  /**
   * Typed as SharedViewerSelectionButton rather than the action-button class that the neighbouring
   * btnMultiSelect uses, so the two cannot be handled through one type.
   */
  @NonNull
  public final SharedViewerSelectionButton btnMultiSelectCurrent;

  @NonNull
  public final SharedViewerActionButton btnMute;

  @NonNull
  public final SharedViewerActionButton btnPinMedia;

  @NonNull
  public final SharedViewerPlaybackModeButton btnPlaybackMode;

  @NonNull
  public final SharedViewerActionButton btnRestoreMedia;

  @NonNull
  public final SharedViewerActionButton btnShare;

  @NonNull
  public final SharedViewerActionButton btnSplitScreen;

  @NonNull
  public final SharedViewerActionButton btnToggleChrome;

  @NonNull
  public final SharedViewerActionButton btnToggleVideoControls;

  @NonNull
  public final SharedViewerActionButton btnVideoBackward;

  @NonNull
  public final SharedViewerActionButton btnVideoFastForward;

  @NonNull
  public final SharedViewerActionButton btnVideoFastReverse;

  @NonNull
  public final SharedViewerActionButton btnVideoForward;

  @NonNull
  public final SharedViewerPlaybackButton btnVideoPlayPause;

  @NonNull
  public final SharedViewerActionButton btnZoomOut;

  /**
   * One of three fields typed SharedViewerPlaybackLayout, along with playbackOptions and
   * videoControlsToolbar. Each is looked up by its own id, so they are distinct views even though
   * they share a class.
   */
  @NonNull
  public final SharedViewerPlaybackLayout centerPlaybackControls;

  /**
   * Shares the SharedViewerOverlayLabel type with moveSelectionCount; the two are separate views
   * with separate ids.
   */
  @NonNull
  public final SharedViewerOverlayLabel gestureFeedback;

  @NonNull
  public final SharedViewerTitle layoutMediaTitle;

  @NonNull
  public final SharedViewerOverlayLabel moveSelectionCount;

  /**
   * Not looked up by id. bind assigns it the root cast to ViewerMediaLayout, so it is the same
   * object getRoot returns, reachable through a public field.
   */
  @NonNull
  public final ViewerMediaLayout parent;

  /**
   * This image view and the media3 PlayerView below are both required, so bind fails unless the
   * layout contains both.
   */
  @NonNull
  public final ZoomImageView photoView;

  @NonNull
  public final SharedViewerPlaybackLayout playbackOptions;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final SharedViewerThumbnailStrip recyclerViewThumbnailStrip;

  @NonNull
  public final SharedViewerSeekBar seekBarVideoProgress;

  @NonNull
  public final SharedViewerThumbnailSidebar thumbnailSidebar;

  @NonNull
  public final SharedViewerThumbnailToolbar thumbnailStripHeader;

  @NonNull
  public final SharedViewerHeader topToolbar;

  /**
   * The three touch zones are held as plain View, so only base View methods are available on them
   * without a cast. Their container, touchZones, is a ViewerGestureLayout.
   */
  @NonNull
  public final View touchZoneCenter;

  @NonNull
  public final View touchZoneLeft;

  @NonNull
  public final View touchZoneRight;

  @NonNull
  public final ViewerGestureLayout touchZones;

  /**
   * The duration and position labels share SharedViewerTimeLabel and are separate views, each
   * found by its own id.
   */
  @NonNull
  public final SharedViewerTimeLabel txtVideoDuration;

  @NonNull
  public final SharedViewerTimeLabel txtVideoPosition;

  @NonNull
  public final SharedViewerPlaybackLayout videoControlsToolbar;

  private ActivityVideoPlayerBinding(@NonNull ViewerMediaLayout rootView,
      @NonNull SharedViewerAbControls abTimeControls,
      @NonNull SharedViewerActionBar bottomToolbar, @NonNull SharedViewerAbLoopButton btnAbLoop,
      @NonNull SharedViewerActionButton btnCancelSelection,
      @NonNull SharedViewerActionButton btnCloseSplit, @NonNull SharedViewerActionButton btnCopy,
      @NonNull SharedViewerActionButton btnDelete, @NonNull SharedViewerActionButton btnDetails,
      @NonNull SharedViewerActionButton btnEdit,
      @NonNull SharedViewerActionButton btnExtractText,
      @NonNull SharedViewerActionButton btnFavorite, @NonNull SharedViewerActionButton btnFinish,
      @NonNull SharedViewerActionButton btnMediaLocation,
      @NonNull SharedViewerActionButton btnMoreActions, @NonNull SharedViewerActionButton btnMove,
      @NonNull SharedViewerActionButton btnMultiSelect,
      @NonNull SharedViewerSelectionButton btnMultiSelectCurrent,
      @NonNull SharedViewerActionButton btnMute,
      @NonNull SharedViewerActionButton btnPinMedia,
      @NonNull SharedViewerPlaybackModeButton btnPlaybackMode,
      @NonNull SharedViewerActionButton btnRestoreMedia, @NonNull SharedViewerActionButton btnShare,
      @NonNull SharedViewerActionButton btnSplitScreen,
      @NonNull SharedViewerActionButton btnToggleChrome,
      @NonNull SharedViewerActionButton btnToggleVideoControls,
      @NonNull SharedViewerActionButton btnVideoBackward,
      @NonNull SharedViewerActionButton btnVideoFastForward,
      @NonNull SharedViewerActionButton btnVideoFastReverse,
      @NonNull SharedViewerActionButton btnVideoForward,
      @NonNull SharedViewerPlaybackButton btnVideoPlayPause,
      @NonNull SharedViewerActionButton btnZoomOut,
      @NonNull SharedViewerPlaybackLayout centerPlaybackControls,
      @NonNull SharedViewerOverlayLabel gestureFeedback,
      @NonNull SharedViewerTitle layoutMediaTitle,
      @NonNull SharedViewerOverlayLabel moveSelectionCount, @NonNull ViewerMediaLayout parent,
      @NonNull ZoomImageView photoView, @NonNull SharedViewerPlaybackLayout playbackOptions,
      @NonNull PlayerView playerView, @NonNull SharedViewerThumbnailStrip recyclerViewThumbnailStrip,
      @NonNull SharedViewerSeekBar seekBarVideoProgress,
      @NonNull SharedViewerThumbnailSidebar thumbnailSidebar,
      @NonNull SharedViewerThumbnailToolbar thumbnailStripHeader,
      @NonNull SharedViewerHeader topToolbar, @NonNull View touchZoneCenter,
      @NonNull View touchZoneLeft, @NonNull View touchZoneRight,
      @NonNull ViewerGestureLayout touchZones, @NonNull SharedViewerTimeLabel txtVideoDuration,
      @NonNull SharedViewerTimeLabel txtVideoPosition,
      @NonNull SharedViewerPlaybackLayout videoControlsToolbar) {
    // Plain assignments only, with no listener or state set here, so the views keep whatever state
    // the inflated layout gave them.
    this.rootView = rootView;
    this.abTimeControls = abTimeControls;
    this.bottomToolbar = bottomToolbar;
    this.btnAbLoop = btnAbLoop;
    this.btnCancelSelection = btnCancelSelection;
    this.btnCloseSplit = btnCloseSplit;
    this.btnCopy = btnCopy;
    this.btnDelete = btnDelete;
    this.btnDetails = btnDetails;
    this.btnEdit = btnEdit;
    this.btnExtractText = btnExtractText;
    this.btnFavorite = btnFavorite;
    this.btnFinish = btnFinish;
    this.btnMediaLocation = btnMediaLocation;
    this.btnMoreActions = btnMoreActions;
    this.btnMove = btnMove;
    this.btnMultiSelect = btnMultiSelect;
    this.btnMultiSelectCurrent = btnMultiSelectCurrent;
    this.btnMute = btnMute;
    this.btnPinMedia = btnPinMedia;
    this.btnPlaybackMode = btnPlaybackMode;
    this.btnRestoreMedia = btnRestoreMedia;
    this.btnShare = btnShare;
    this.btnSplitScreen = btnSplitScreen;
    this.btnToggleChrome = btnToggleChrome;
    this.btnToggleVideoControls = btnToggleVideoControls;
    this.btnVideoBackward = btnVideoBackward;
    this.btnVideoFastForward = btnVideoFastForward;
    this.btnVideoFastReverse = btnVideoFastReverse;
    this.btnVideoForward = btnVideoForward;
    this.btnVideoPlayPause = btnVideoPlayPause;
    this.btnZoomOut = btnZoomOut;
    this.centerPlaybackControls = centerPlaybackControls;
    this.gestureFeedback = gestureFeedback;
    this.layoutMediaTitle = layoutMediaTitle;
    this.moveSelectionCount = moveSelectionCount;
    this.parent = parent;
    this.photoView = photoView;
    this.playbackOptions = playbackOptions;
    this.playerView = playerView;
    this.recyclerViewThumbnailStrip = recyclerViewThumbnailStrip;
    this.seekBarVideoProgress = seekBarVideoProgress;
    this.thumbnailSidebar = thumbnailSidebar;
    this.thumbnailStripHeader = thumbnailStripHeader;
    this.topToolbar = topToolbar;
    this.touchZoneCenter = touchZoneCenter;
    this.touchZoneLeft = touchZoneLeft;
    this.touchZoneRight = touchZoneRight;
    this.touchZones = touchZones;
    this.txtVideoDuration = txtVideoDuration;
    this.txtVideoPosition = txtVideoPosition;
    this.videoControlsToolbar = videoControlsToolbar;
  }

  /**
   * Returns the root typed as ViewerMediaLayout, narrowing the View return type declared by
   * ViewBinding so callers need no cast.
   */
  @Override
  @NonNull
  public ViewerMediaLayout getRoot() {
    return rootView;
  }

  /**
   * Form for a root with no container: it delegates with a null parent and no attachment, so the
   * inflater builds no layout params for the root.
   */
  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and then binds it. A true attachToParent requires a non-null parent, since
   * addView is then called on it.
   */
  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here still lets the inflater use parent to build the root's layout params,
    // while attachment is decided by the flag below. Because attachment is off, inflate returns
    // the new root itself rather than parent.
    View root = inflater.inflate(R.layout.activity_video_player, parent, false);
    if (attachToParent) {
      // addView uses the layout params the inflater already set on root from parent.
      parent.addView(root);
    }
    // Binding runs after attachment, so a missing id throws only after the view has already been
    // added to parent.
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds every required id and whose own class is
   * ViewerMediaLayout. The lookups inflate nothing, so this can also wrap a hierarchy inflated
   * elsewhere.
   */
  @NonNull
  public static ActivityVideoPlayerBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id, which the error below reports.
    int id;
    // Lookups run in field-name order and stop at the first miss. If both btnCopy and btnDelete
    // were absent, id would hold R.id.btnCopy when the block is left, and only that name would
    // appear in the message.
    missingId: {
      // findChildViewById searches the descendants of rootView and returns null when none has the
      // id. The result is cast to the declared local type on assignment.
      id = R.id.abTimeControls;
      SharedViewerAbControls abTimeControls = ViewBindings.findChildViewById(rootView, id);
      if (abTimeControls == null) {
        break missingId;
      }

      id = R.id.bottomToolbar;
      SharedViewerActionBar bottomToolbar = ViewBindings.findChildViewById(rootView, id);
      if (bottomToolbar == null) {
        break missingId;
      }

      id = R.id.btnAbLoop;
      SharedViewerAbLoopButton btnAbLoop = ViewBindings.findChildViewById(rootView, id);
      if (btnAbLoop == null) {
        break missingId;
      }

      id = R.id.btnCancelSelection;
      SharedViewerActionButton btnCancelSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSelection == null) {
        break missingId;
      }

      id = R.id.btnCloseSplit;
      SharedViewerActionButton btnCloseSplit = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSplit == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      SharedViewerActionButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      SharedViewerActionButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnDetails;
      SharedViewerActionButton btnDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnDetails == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      SharedViewerActionButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btnExtractText;
      SharedViewerActionButton btnExtractText = ViewBindings.findChildViewById(rootView, id);
      if (btnExtractText == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      SharedViewerActionButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnFinish;
      SharedViewerActionButton btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      id = R.id.btnMediaLocation;
      SharedViewerActionButton btnMediaLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnMediaLocation == null) {
        break missingId;
      }

      id = R.id.btnMoreActions;
      SharedViewerActionButton btnMoreActions = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreActions == null) {
        break missingId;
      }

      id = R.id.btnMove;
      SharedViewerActionButton btnMove = ViewBindings.findChildViewById(rootView, id);
      if (btnMove == null) {
        break missingId;
      }

      id = R.id.btnMultiSelect;
      SharedViewerActionButton btnMultiSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnMultiSelect == null) {
        break missingId;
      }

      // The declared type differs from the SharedViewerActionButton used by the lookups around it.
      // If the layout used another class here, the failure would be a ClassCastException at this
      // assignment, not the missing-view error.
      id = R.id.btnMultiSelectCurrent;
      SharedViewerSelectionButton btnMultiSelectCurrent = ViewBindings.findChildViewById(rootView, id);
      if (btnMultiSelectCurrent == null) {
        break missingId;
      }

      id = R.id.btnMute;
      SharedViewerActionButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btnPinMedia;
      SharedViewerActionButton btnPinMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnPinMedia == null) {
        break missingId;
      }

      id = R.id.btnPlaybackMode;
      SharedViewerPlaybackModeButton btnPlaybackMode = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaybackMode == null) {
        break missingId;
      }

      id = R.id.btnRestoreMedia;
      SharedViewerActionButton btnRestoreMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnRestoreMedia == null) {
        break missingId;
      }

      id = R.id.btnShare;
      SharedViewerActionButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btnSplitScreen;
      SharedViewerActionButton btnSplitScreen = ViewBindings.findChildViewById(rootView, id);
      if (btnSplitScreen == null) {
        break missingId;
      }

      id = R.id.btnToggleChrome;
      SharedViewerActionButton btnToggleChrome = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleChrome == null) {
        break missingId;
      }

      id = R.id.btnToggleVideoControls;
      SharedViewerActionButton btnToggleVideoControls = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleVideoControls == null) {
        break missingId;
      }

      id = R.id.btnVideoBackward;
      SharedViewerActionButton btnVideoBackward = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoBackward == null) {
        break missingId;
      }

      id = R.id.btnVideoFastForward;
      SharedViewerActionButton btnVideoFastForward = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoFastForward == null) {
        break missingId;
      }

      id = R.id.btnVideoFastReverse;
      SharedViewerActionButton btnVideoFastReverse = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoFastReverse == null) {
        break missingId;
      }

      id = R.id.btnVideoForward;
      SharedViewerActionButton btnVideoForward = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoForward == null) {
        break missingId;
      }

      id = R.id.btnVideoPlayPause;
      SharedViewerPlaybackButton btnVideoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoPlayPause == null) {
        break missingId;
      }

      id = R.id.btnZoomOut;
      SharedViewerActionButton btnZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOut == null) {
        break missingId;
      }

      id = R.id.centerPlaybackControls;
      SharedViewerPlaybackLayout centerPlaybackControls = ViewBindings.findChildViewById(rootView, id);
      if (centerPlaybackControls == null) {
        break missingId;
      }

      id = R.id.gestureFeedback;
      SharedViewerOverlayLabel gestureFeedback = ViewBindings.findChildViewById(rootView, id);
      if (gestureFeedback == null) {
        break missingId;
      }

      id = R.id.layoutMediaTitle;
      SharedViewerTitle layoutMediaTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutMediaTitle == null) {
        break missingId;
      }

      id = R.id.moveSelectionCount;
      SharedViewerOverlayLabel moveSelectionCount = ViewBindings.findChildViewById(rootView, id);
      if (moveSelectionCount == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so this line throws ClassCastException, not the
      // NullPointerException below, if the layout's root is another class. The cast comes after
      // the lookup of moveSelectionCount, so ids missing earlier in the order are reported first.
      ViewerMediaLayout parent = (ViewerMediaLayout) rootView;

      id = R.id.photoView;
      ZoomImageView photoView = ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      id = R.id.playbackOptions;
      SharedViewerPlaybackLayout playbackOptions = ViewBindings.findChildViewById(rootView, id);
      if (playbackOptions == null) {
        break missingId;
      }

      // Only the presence of the PlayerView is checked here; no player is attached to it in this
      // class.
      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.recyclerViewThumbnailStrip;
      SharedViewerThumbnailStrip recyclerViewThumbnailStrip = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewThumbnailStrip == null) {
        break missingId;
      }

      id = R.id.seekBarVideoProgress;
      SharedViewerSeekBar seekBarVideoProgress = ViewBindings.findChildViewById(rootView, id);
      if (seekBarVideoProgress == null) {
        break missingId;
      }

      id = R.id.thumbnailSidebar;
      SharedViewerThumbnailSidebar thumbnailSidebar = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailSidebar == null) {
        break missingId;
      }

      id = R.id.thumbnailStripHeader;
      SharedViewerThumbnailToolbar thumbnailStripHeader = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailStripHeader == null) {
        break missingId;
      }

      id = R.id.topToolbar;
      SharedViewerHeader topToolbar = ViewBindings.findChildViewById(rootView, id);
      if (topToolbar == null) {
        break missingId;
      }

      // The three touch zones are looked up before their container touchZones. findChildViewById
      // searches the whole subtree below the root, so their nesting does not change whether they
      // are found.
      id = R.id.touchZoneCenter;
      View touchZoneCenter = ViewBindings.findChildViewById(rootView, id);
      if (touchZoneCenter == null) {
        break missingId;
      }

      id = R.id.touchZoneLeft;
      View touchZoneLeft = ViewBindings.findChildViewById(rootView, id);
      if (touchZoneLeft == null) {
        break missingId;
      }

      id = R.id.touchZoneRight;
      View touchZoneRight = ViewBindings.findChildViewById(rootView, id);
      if (touchZoneRight == null) {
        break missingId;
      }

      id = R.id.touchZones;
      ViewerGestureLayout touchZones = ViewBindings.findChildViewById(rootView, id);
      if (touchZones == null) {
        break missingId;
      }

      id = R.id.txtVideoDuration;
      SharedViewerTimeLabel txtVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtVideoDuration == null) {
        break missingId;
      }

      id = R.id.txtVideoPosition;
      SharedViewerTimeLabel txtVideoPosition = ViewBindings.findChildViewById(rootView, id);
      if (txtVideoPosition == null) {
        break missingId;
      }

      // Last lookup in the order. A miss here still reports videoControlsToolbar, even though
      // every earlier view was found.
      id = R.id.videoControlsToolbar;
      SharedViewerPlaybackLayout videoControlsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (videoControlsToolbar == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root is cast again for the rootView
      // argument, and parent carries the same object, so getRoot and parent always agree.
      return new ActivityVideoPlayerBinding((ViewerMediaLayout) rootView, abTimeControls,
          bottomToolbar, btnAbLoop, btnCancelSelection, btnCloseSplit, btnCopy, btnDelete,
          btnDetails, btnEdit, btnExtractText, btnFavorite, btnFinish, btnMediaLocation,
          btnMoreActions, btnMove, btnMultiSelect, btnMultiSelectCurrent, btnMute, btnPinMedia,
          btnPlaybackMode, btnRestoreMedia, btnShare, btnSplitScreen, btnToggleChrome,
          btnToggleVideoControls, btnVideoBackward, btnVideoFastForward, btnVideoFastReverse,
          btnVideoForward, btnVideoPlayPause, btnZoomOut, centerPlaybackControls, gestureFeedback,
          layoutMediaTitle, moveSelectionCount, parent, photoView, playbackOptions, playerView,
          recyclerViewThumbnailStrip, seekBarVideoProgress, thumbnailSidebar, thumbnailStripHeader,
          topToolbar, touchZoneCenter, touchZoneLeft, touchZoneRight, touchZones, txtVideoDuration,
          txtVideoPosition, videoControlsToolbar);
    }
    // Turns the numeric id into its resource name, which for a missing btnCopy ends in id/btnCopy.
    // This lets the message name the view instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at once instead of building an object with a null field that is marked @NonNull.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
