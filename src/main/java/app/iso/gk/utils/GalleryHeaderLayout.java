/*
 * A collapsing toolbar that keeps its own copy of the title. While it is attached inside an
 * AppBarLayout, it tells the enclosing CoordinatorLayout to recompute its dependent views on every
 * scroll offset change.
 */
package app.iso.gk.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class GalleryHeaderLayout extends CollapsingToolbarLayout {
    private CharSequence pageTitle;
    private AppBarLayout appBar;
    /**
     * Dispatching for the bar lets the views whose behaviors depend on it react to each offset.
     * Nothing happens when the bar is not inside a CoordinatorLayout.
     */
    private final AppBarLayout.OnOffsetChangedListener followOffset = (bar, offset) -> {
        if (bar.getParent() instanceof CoordinatorLayout) {
            ((CoordinatorLayout) bar.getParent()).dispatchDependentViewsChanged(bar);
        }
    };

    public GalleryHeaderLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof AppBarLayout) {
            appBar = (AppBarLayout) getParent();
            appBar.addOnOffsetChangedListener(followOffset);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the listener on detach and clearing appBar stops the bar from calling into this
        // view after it leaves the window.
        if (appBar != null) appBar.removeOnOffsetChangedListener(followOffset);
        appBar = null;
        super.onDetachedFromWindow();
    }

    @Override public void setTitle(CharSequence title) { pageTitle = title; super.setTitle(title); }
    /**
     * Returns the last title set here, and falls back to the superclass only until a non-null
     * title has been set.
     */
    @Override public CharSequence getTitle() { return pageTitle != null ? pageTitle : super.getTitle(); }
}
