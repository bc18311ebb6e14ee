/*
 * Gives typed access to the viewer_left_browser_container layout, whose root view is itself a
 * FragmentContainerView, so one object serves as both the root and viewerLeftBrowserHost. The
 * inflate overloads build the view tree and pass it to bind, and bind can also wrap a tree
 * inflated elsewhere; both routes end in the private constructor.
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

public final class ViewerLeftBrowserContainerBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView viewerLeftBrowserHost;

  private ViewerLeftBrowserContainerBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView viewerLeftBrowserHost) {
    this.rootView = rootView;
    this.viewerLeftBrowserHost = viewerLeftBrowserHost;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewerLeftBrowserContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewerLeftBrowserContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so parent only supplies layout params. Attaching
    // happens once, through addView, and only when attachToParent is true, which then requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.viewer_left_browser_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewerLeftBrowserContainerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child search is made because the host is the root itself, so a root of any other type
    // fails here with ClassCastException.
    FragmentContainerView viewerLeftBrowserHost = (FragmentContainerView) rootView;

    return new ViewerLeftBrowserContainerBinding((FragmentContainerView) rootView,
        viewerLeftBrowserHost);
  }
}
