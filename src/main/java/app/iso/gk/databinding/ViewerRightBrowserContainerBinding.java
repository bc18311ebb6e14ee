/*
 * Gives typed access to the viewer_right_browser_container layout, where the root
 * FragmentContainerView is also the viewerBrowserHost field. Both inflate overloads pass the tree
 * they build to bind, and bind can also wrap a tree the caller already holds.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import app.iso.gk.R;

public final class ViewerRightBrowserContainerBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView viewerBrowserHost;

  private ViewerRightBrowserContainerBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView viewerBrowserHost) {
    this.rootView = rootView;
    this.viewerBrowserHost = viewerBrowserHost;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewerRightBrowserContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewerRightBrowserContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, while parent still supplies layout params.
    // The addView below does the single attach, and only when asked; a true flag with a null
    // parent fails there.
    View root = inflater.inflate(R.layout.viewer_right_browser_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewerRightBrowserContainerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The host is the root cast directly rather than looked up, so a layout whose root is not a
    // FragmentContainerView throws ClassCastException instead of the missing-view error.
    FragmentContainerView viewerBrowserHost = (FragmentContainerView) rootView;

    return new ViewerRightBrowserContainerBinding((FragmentContainerView) rootView,
        viewerBrowserHost);
  }
}
