/*
 * Gives typed access to the activity_stories layout, whose root view is itself the StoryViewPager.
 * inflate passes the inflated root to bind, which checks and casts it without any child lookup.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.iso.gk.R;
import app.iso.gk.ui.custom.stories.StoryViewPager;

public final class ActivityStoriesBinding implements ViewBinding {
  @NonNull
  private final StoryViewPager rootView;

  @NonNull
  public final StoryViewPager viewPager;

  private ActivityStoriesBinding(@NonNull StoryViewPager rootView,
      @NonNull StoryViewPager viewPager) {
    this.rootView = rootView;
    // viewPager and rootView always hold the same object, because bind passes the one cast view
    // for both.
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public StoryViewPager getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_stories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStoriesBinding bind(@NonNull View rootView) {
    // There are no children to look up, so a null root is rejected here explicitly; a non-null
    // root that is not a StoryViewPager fails at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    StoryViewPager viewPager = (StoryViewPager) rootView;

    return new ActivityStoriesBinding((StoryViewPager) rootView, viewPager);
  }
}
