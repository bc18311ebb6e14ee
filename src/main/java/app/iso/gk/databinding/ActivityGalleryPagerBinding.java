/*
 * Inflates the activity_gallery_pager layout and resolves each required child view by ID into a
 * typed final field, so callers reach the viewer's toolbars, action buttons, thumbnail strip,
 * sidebar, pager list and animations without repeated lookups. Both inflate overloads end in bind,
 * and bind is the only place an instance is built; the private constructor just stores what bind
 * found. bind fails with a NullPointerException naming the first missing ID, so a returned binding
 * never holds a null view. The root RelativeLayout is kept privately and handed out through
 * getRoot.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.viewer.SharedViewerActionBar;
import app.iso.gk.ui.viewer.SharedViewerActionButton;
import app.iso.gk.ui.viewer.SharedViewerHeader;
import app.iso.gk.ui.viewer.SharedViewerOverlayLabel;
import app.iso.gk.ui.viewer.SharedViewerPlaybackLayout;
import app.iso.gk.ui.viewer.SharedViewerPlaybackModeButton;
import app.iso.gk.ui.viewer.SharedViewerSelectionButton;
import app.iso.gk.ui.viewer.SharedViewerThumbnailSidebar;
import app.iso.gk.ui.viewer.SharedViewerThumbnailStrip;
import app.iso.gk.ui.viewer.SharedViewerThumbnailToolbar;
import app.iso.gk.ui.viewer.SharedViewerTitle;

import com.airbnb.lottie.LottieAnimationView;

public final class ActivityGalleryPagerBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; the same object is also published as the public field parent,
   * because bind fills both from the root.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LottieAnimationView animFinish;

  @NonNull
  public final LottieAnimationView animLoading;

  @NonNull
  public final SharedViewerActionBar bottomToolbar;

  @NonNull
  public final SharedViewerActionButton btnCancelSelection;

  @NonNull
  public final SharedViewerActionButton btnCopy;

  @NonNull
  public final SharedViewerActionButton btnDelete;

  @NonNull
  public final SharedViewerActionButton btnDetails;

  @NonNull
  public final SharedViewerActionButton btnEdit;

  @NonNull
  public final SharedViewerActionButton btnFinish;

  @NonNull
  public final SharedViewerActionButton btnLegacyPrevious;

  @NonNull
  public final SharedViewerActionButton btnMediaLocation;

  @NonNull
  public final SharedViewerActionButton btnMenu;

  @NonNull
  public final SharedViewerActionButton btnMoreActions;

  @NonNull
  public final SharedViewerActionButton btnMove;

  @NonNull
  public final SharedViewerActionButton btnMultiSelect;

  @NonNull
  public final SharedViewerSelectionButton btnMultiSelectCurrent;

  @NonNull
  public final SharedViewerPlaybackModeButton btnPlaybackMode;

  @NonNull
  public final SharedViewerActionButton btnRestore;

  @NonNull
  public final SharedViewerActionButton btnRestoreBottom;

  @NonNull
  public final SharedViewerActionButton btnShare;

  @NonNull
  public final SharedViewerActionButton btnSplitScreen;

  @NonNull
  public final SharedViewerActionButton btnToggleChrome;

  @NonNull
  public final SharedViewerTitle layoutMediaTitle;

  @NonNull
  public final SharedViewerPlaybackLayout legacyPlaybackControls;

  @NonNull
  public final SharedViewerOverlayLabel moveSelectionCount;

  /**
   * Not found by a separate lookup: bind assigns the root itself here, so parent and getRoot()
   * return the same RelativeLayout instance.
   */
  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SharedViewerThumbnailStrip recyclerViewThumbnailStrip;

  @NonNull
  public final SharedViewerThumbnailSidebar thumbnailSidebar;

  @NonNull
  public final SharedViewerThumbnailToolbar thumbnailStripHeader;

  @NonNull
  public final SharedViewerHeader topToolbar;

  /**
   * Private, so bind is the only way to get an instance; it copies each view into its final field
   * with no checks of its own and relies on bind having rejected every null.
   */
  private ActivityGalleryPagerBinding(@NonNull RelativeLayout rootView,
      @NonNull LottieAnimationView animFinish, @NonNull LottieAnimationView animLoading,
      @NonNull SharedViewerActionBar bottomToolbar,
      @NonNull SharedViewerActionButton btnCancelSelection,
      @NonNull SharedViewerActionButton btnCopy, @NonNull SharedViewerActionButton btnDelete,
      @NonNull SharedViewerActionButton btnDetails, @NonNull SharedViewerActionButton btnEdit,
      @NonNull SharedViewerActionButton btnFinish,
      @NonNull SharedViewerActionButton btnLegacyPrevious,
      @NonNull SharedViewerActionButton btnMediaLocation,
      @NonNull SharedViewerActionButton btnMenu, @NonNull SharedViewerActionButton btnMoreActions,
      @NonNull SharedViewerActionButton btnMove,
      @NonNull SharedViewerActionButton btnMultiSelect,
      @NonNull SharedViewerSelectionButton btnMultiSelectCurrent,
      @NonNull SharedViewerPlaybackModeButton btnPlaybackMode,
      @NonNull SharedViewerActionButton btnRestore,
      @NonNull SharedViewerActionButton btnRestoreBottom, @NonNull SharedViewerActionButton btnShare,
      @NonNull SharedViewerActionButton btnSplitScreen, @NonNull SharedViewerActionButton btnToggleChrome,
      @NonNull SharedViewerTitle layoutMediaTitle,
      @NonNull SharedViewerPlaybackLayout legacyPlaybackControls,
      @NonNull SharedViewerOverlayLabel moveSelectionCount, @NonNull RelativeLayout parent,
      @NonNull RecyclerView recyclerView,
      @NonNull SharedViewerThumbnailStrip recyclerViewThumbnailStrip,
      @NonNull SharedViewerThumbnailSidebar thumbnailSidebar,
      @NonNull SharedViewerThumbnailToolbar thumbnailStripHeader,
      @NonNull SharedViewerHeader topToolbar) {
    this.rootView = rootView;
    this.animFinish = animFinish;
    this.animLoading = animLoading;
    this.bottomToolbar = bottomToolbar;
    this.btnCancelSelection = btnCancelSelection;
    this.btnCopy = btnCopy;
    this.btnDelete = btnDelete;
    this.btnDetails = btnDetails;
    this.btnEdit = btnEdit;
    this.btnFinish = btnFinish;
    this.btnLegacyPrevious = btnLegacyPrevious;
    this.btnMediaLocation = btnMediaLocation;
    this.btnMenu = btnMenu;
    this.btnMoreActions = btnMoreActions;
    this.btnMove = btnMove;
    this.btnMultiSelect = btnMultiSelect;
    this.btnMultiSelectCurrent = btnMultiSelectCurrent;
    this.btnPlaybackMode = btnPlaybackMode;
    this.btnRestore = btnRestore;
    this.btnRestoreBottom = btnRestoreBottom;
    this.btnShare = btnShare;
    this.btnSplitScreen = btnSplitScreen;
    this.btnToggleChrome = btnToggleChrome;
    this.layoutMediaTitle = layoutMediaTitle;
    this.legacyPlaybackControls = legacyPlaybackControls;
    this.moveSelectionCount = moveSelectionCount;
    this.parent = parent;
    this.recyclerView = recyclerView;
    this.recyclerViewThumbnailStrip = recyclerViewThumbnailStrip;
    this.thumbnailSidebar = thumbnailSidebar;
    this.thumbnailStripHeader = thumbnailStripHeader;
    this.topToolbar = topToolbar;
  }

  /**
   * Narrows the ViewBinding return type from View to RelativeLayout and returns the view bind
   * received, so callers need no cast to use RelativeLayout methods.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): with no parent, the XML root's layout_ attributes are
   * not turned into layout params and nothing is attached.
   */
  @NonNull
  public static ActivityGalleryPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, because parent.addView is
   * called on it directly; a null parent with true throws before bind runs.
   */
  @NonNull
  public static ActivityGalleryPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachToRoot even when a parent is given so that inflate returns the
    // layout's own root rather than the parent; the parent is still used to build the root's
    // layout params, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_gallery_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if a required child is missing the root is already added to
    // parent when bind throws.
    return bind(root);
  }

  /**
   * The root must be a RelativeLayout; otherwise the cast partway through throws
   * ClassCastException rather than the NullPointerException used for missing children.
   */
  @NonNull
  public static ActivityGalleryPagerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: each lookup writes its resource ID to id before searching, and any null
    // result breaks out to the code after the block, which reports whatever id holds. Lookups run
    // in the written order, so if btnCopy and topToolbar were both absent the error would name
    // btnCopy.
    missingId: {
      id = R.id.animFinish;
      // ViewBindings.findChildViewById searches the root's descendants, not the root itself, and
      // returns null when nothing matches. Its generic result is checked against the declared
      // local type, so a view with the right ID but a different class fails here with
      // ClassCastException.
      LottieAnimationView animFinish = ViewBindings.findChildViewById(rootView, id);
      if (animFinish == null) {
        break missingId;
      }

      id = R.id.animLoading;
      LottieAnimationView animLoading = ViewBindings.findChildViewById(rootView, id);
      if (animLoading == null) {
        break missingId;
      }

      id = R.id.bottomToolbar;
      SharedViewerActionBar bottomToolbar = ViewBindings.findChildViewById(rootView, id);
      if (bottomToolbar == null) {
        break missingId;
      }

      id = R.id.btnCancelSelection;
      SharedViewerActionButton btnCancelSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSelection == null) {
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

      id = R.id.btnFinish;
      SharedViewerActionButton btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      id = R.id.btnLegacyPrevious;
      SharedViewerActionButton btnLegacyPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnLegacyPrevious == null) {
        break missingId;
      }

      id = R.id.btnMediaLocation;
      SharedViewerActionButton btnMediaLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnMediaLocation == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      SharedViewerActionButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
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

      id = R.id.btnMultiSelectCurrent;
      SharedViewerSelectionButton btnMultiSelectCurrent = ViewBindings.findChildViewById(rootView, id);
      if (btnMultiSelectCurrent == null) {
        break missingId;
      }

      id = R.id.btnPlaybackMode;
      SharedViewerPlaybackModeButton btnPlaybackMode = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaybackMode == null) {
        break missingId;
      }

      id = R.id.btnRestore;
      SharedViewerActionButton btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.btnRestoreBottom;
      SharedViewerActionButton btnRestoreBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnRestoreBottom == null) {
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

      id = R.id.layoutMediaTitle;
      SharedViewerTitle layoutMediaTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutMediaTitle == null) {
        break missingId;
      }

      id = R.id.legacyPlaybackControls;
      SharedViewerPlaybackLayout legacyPlaybackControls = ViewBindings.findChildViewById(rootView, id);
      if (legacyPlaybackControls == null) {
        break missingId;
      }

      id = R.id.moveSelectionCount;
      SharedViewerOverlayLabel moveSelectionCount = ViewBindings.findChildViewById(rootView, id);
      if (moveSelectionCount == null) {
        break missingId;
      }

      // The root's own ID cannot be matched by the child search, so parent is taken by casting
      // rootView; this cast throws ClassCastException if the inflated root is not a
      // RelativeLayout, after the earlier lookups have already succeeded.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.recyclerViewThumbnailStrip;
      SharedViewerThumbnailStrip recyclerViewThumbnailStrip = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewThumbnailStrip == null) {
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

      // Reached only when every lookup succeeded; the root is cast again for the private rootView
      // field, giving the same instance as parent.
      return new ActivityGalleryPagerBinding((RelativeLayout) rootView, animFinish, animLoading,
          bottomToolbar, btnCancelSelection, btnCopy, btnDelete, btnDetails, btnEdit, btnFinish,
          btnLegacyPrevious, btnMediaLocation, btnMenu, btnMoreActions, btnMove, btnMultiSelect,
          btnMultiSelectCurrent, btnPlaybackMode, btnRestore, btnRestoreBottom, btnShare,
          btnSplitScreen, btnToggleChrome, layoutMediaTitle, legacyPlaybackControls,
          moveSelectionCount, parent, recyclerView, recyclerViewThumbnailStrip, thumbnailSidebar,
          thumbnailStripHeader, topToolbar);
    }
    // Only reached through a break, so id holds the first ID whose lookup returned null;
    // getResourceName turns it into the package:type/entry form for the message, and throws
    // Resources.NotFoundException if the ID has no resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, which keeps the @NonNull contract of bind and of both
    // inflate overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
