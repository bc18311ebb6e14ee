/*
 * Binds the shared video editor tools layout, whose root is a FrameLayout, to typed fields. Two
 * scroll views may be absent and are stored as null, so callers must check them. Only the Compose
 * tools host is required. inflate reaches the same bind path that callers can use directly on an
 * existing view.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.utils.SelectionActionScrollView;

public final class LayoutVideoEditorSharedToolsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout layoutBottom;

  /**
   * This field and videoEditorToolbarScroll are null when the inflated layout has no view with
   * their id, so check them before use.
   */
  @Nullable
  public final ScrollView videoEditorRailScroll;

  @Nullable
  public final SelectionActionScrollView videoEditorToolbarScroll;

  @NonNull
  public final ComposeView videoEditorTools;

  private LayoutVideoEditorSharedToolsBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout layoutBottom, @Nullable ScrollView videoEditorRailScroll,
      @Nullable SelectionActionScrollView videoEditorToolbarScroll,
      @NonNull ComposeView videoEditorTools) {
    this.rootView = rootView;
    this.layoutBottom = layoutBottom;
    this.videoEditorRailScroll = videoEditorRailScroll;
    this.videoEditorToolbarScroll = videoEditorToolbarScroll;
    this.videoEditorTools = videoEditorTools;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutVideoEditorSharedToolsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutVideoEditorSharedToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching happens below so that the root itself is
    // returned, and a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_video_editor_shared_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutVideoEditorSharedToolsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the missing required view.
    int id;
    missingId: {
      // layoutBottom is the root view itself, not a child, so it and rootView refer to the same
      // FrameLayout. The cast throws ClassCastException for any other root type.
      FrameLayout layoutBottom = (FrameLayout) rootView;

      // The scroll views are optional and may be null.
      id = R.id.videoEditorRailScroll;
      ScrollView videoEditorRailScroll = ViewBindings.findChildViewById(rootView, id);

      id = R.id.videoEditorToolbarScroll;
      SelectionActionScrollView videoEditorToolbarScroll = ViewBindings.findChildViewById(rootView, id);

      // Only this lookup can break out of the block, so when the exception is thrown, id always
      // names videoEditorTools. The two ids assigned above are simply overwritten.
      id = R.id.videoEditorTools;
      ComposeView videoEditorTools = ViewBindings.findChildViewById(rootView, id);
      if (videoEditorTools == null) {
        break missingId;
      }

      return new LayoutVideoEditorSharedToolsBinding((FrameLayout) rootView, layoutBottom,
          videoEditorRailScroll, videoEditorToolbarScroll, videoEditorTools);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
