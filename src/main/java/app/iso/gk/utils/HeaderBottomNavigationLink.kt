/*
 * Tracks the resumed page of a FragmentManager and shows or hides a bottom bar as that page's
 * AppBarLayout header collapses. bind finds the header for the listed fragment types and listens
 * to its offset. update reduces each offset to VISIBLE or GONE and queues that value on the bar
 * through a posted Runnable, so repeated changes collapse into one application. setVisibility
 * applies the value to the bar, to header count views, to alphabet strips and to the content
 * view's ABOVE rule. Destroying the page view or the owner unbinds and restores the bar.
 */
package app.iso.gk.utils

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.iso.gk.ui.album.AlbumInfoFragment
import app.iso.gk.ui.mainnavigation.AlbumsFragment
import app.iso.gk.ui.mainnavigation.DuplicateActivityFragment
import app.iso.gk.ui.mainnavigation.FavoritesFragment
import app.iso.gk.ui.mainnavigation.FilesFragment
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.mainnavigation.MusicAlbumsFragment
import app.obvoto.shared.controls.isBrowseHeaderCollapsed
import com.google.android.material.appbar.AppBarLayout

class HeaderBottomNavigationLink(
    owner: LifecycleOwner,
    private val fragments: FragmentManager,
    private val bottomBar: View,
    private val content: View,
) : FragmentManager.FragmentLifecycleCallbacks(),
    DefaultLifecycleObserver {
    private var page: Fragment? = null
    private var header: AppBarLayout? = null
    /**
     * Null when nothing is queued; otherwise the value the posted Runnable will apply.
     */
    private var pendingVisibility: Int? = null
    private val applyVisibility =
        Runnable {
            pendingVisibility?.let(::setVisibility)
            pendingVisibility = null
        }
    private val offsetListener =
        AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
            if (appBarLayout == header) update(appBarLayout, offset)
        }

    init {
        // Registered non-recursively, so only fragments directly in this manager are tracked, not
        // their child fragments.
        fragments.registerFragmentLifecycleCallbacks(this, false)
        owner.lifecycle.addObserver(this)
        // A primary fragment that is already resumed will not trigger onFragmentResumed again, so
        // it is bound here.
        fragments.primaryNavigationFragment?.takeIf { it.isResumed }?.let(::bind)
    }

    override fun onFragmentResumed(
        fm: FragmentManager,
        fragment: Fragment,
    ) = bind(fragment)

    override fun onFragmentViewDestroyed(
        fm: FragmentManager,
        fragment: Fragment,
    ) {
        if (page === fragment) unbind()
    }

    private fun bind(fragment: Fragment) {
        // A fragment shown as a dialog leaves the page underneath it bound.
        if (fragment is DialogFragment && fragment.showsDialog) return
        // Unbinding first detaches the old header and shows the bar again. A page without a header
        // then keeps the bar visible.
        unbind()
        page = fragment
        val hasHeader =
            fragment is FilesFragment ||
                fragment is MusicAlbumsFragment ||
                fragment is LibraryFragment ||
                fragment is AlbumsFragment ||
                fragment is AlbumInfoFragment ||
                fragment is FavoritesFragment ||
                fragment is DuplicateActivityFragment
        val nextHeader = fragment.view?.let(::findHeader).takeIf { hasHeader }
        header = nextHeader
        nextHeader?.let { header ->
            header.addOnOffsetChangedListener(offsetListener)
            // Deferred to read the behavior's current offset, which is 0 without an
            // AppBarLayout.Behavior. The identity check skips the update if another page was bound
            // first.
            header.post {
                if (this.header === header) {
                    val offset = (header.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior
                        ?.let { it as? AppBarLayout.Behavior }
                        ?.topAndBottomOffset
                        ?: 0
                    update(header, offset)
                }
            }
        }
    }

    private fun update(
        header: AppBarLayout,
        offset: Int,
    ) {
        // AppBarLayout offsets run from 0 down to minus the scroll range, so negating turns, for
        // example, -150 with a 200 range into 150 of 200.
        val collapsed = isBrowseHeaderCollapsed(-offset.toFloat(), header.totalScrollRange.toFloat())
        val keepFilesNavigation = (page as? FilesFragment)?.folderContentsFit == true
        val visibility = if (!collapsed || keepFilesNavigation) View.VISIBLE else View.GONE
        // Nothing is queued if this value is already pending, or if nothing is pending and the bar
        // already shows it.
        if (pendingVisibility == visibility || (pendingVisibility == null && bottomBar.visibility == visibility)) return
        pendingVisibility = visibility
        // Removing before posting keeps at most one Runnable queued.
        bottomBar.removeCallbacks(applyVisibility)
        bottomBar.post(applyVisibility)
    }

    private fun setVisibility(visibility: Int) {
        val page = page
        if (page is FilesFragment || page is LibraryFragment || page is AlbumsFragment ||
            page is AlbumInfoFragment || page is FavoritesFragment
        ) {
            val configuration = bottomBar.resources.configuration
            val phonePortrait =
                configuration.orientation == Configuration.ORIENTATION_PORTRAIT &&
                    configuration.screenWidthDp in 1..599
            // Counts are hidden only in phone portrait while the bar is GONE, and are shown in
            // every other case. MusicAlbumsFragment and DuplicateActivityFragment pages skip this
            // block.
            val countVisibility = if (phonePortrait && visibility == View.GONE) View.GONE else View.VISIBLE
            (page as? FilesFragment)?.setExtraHeaderCountVisibility(countVisibility)
            listOf(R.id.txtHeaderPhotoCount, R.id.txtHeaderVideoCount).forEach { id ->
                val count = header?.findViewById<View>(id)
                if (count != null && count.visibility != countVisibility) count.visibility = countVisibility
            }
        }
        // Alphabet strips are found through a view tag, on the header itself and on each of its
        // direct children.
        header?.run {
            (getTag(R.id.alphabetScrollStrip) as? AlphabetSearchStrip)?.setHiddenByScroll(visibility == View.GONE)
            for (index in 0 until childCount) {
                (getChildAt(index).getTag(R.id.alphabetScrollStrip) as? AlphabetSearchStrip)
                    ?.setHiddenByScroll(visibility == View.GONE)
            }
        }
        // Counts and strips above are still synced when the bar already has this visibility.
        if (bottomBar.visibility == visibility) return
        bottomBar.visibility = visibility
        (content.layoutParams as? RelativeLayout.LayoutParams)?.let { params ->
            if (visibility == View.GONE) {
                // Without the ABOVE rule the content is no longer laid out above the hidden bar.
                params.removeRule(RelativeLayout.ABOVE)
            } else {
                params.addRule(RelativeLayout.ABOVE, bottomBar.id)
            }
            // Reassigning the params makes the layout change take effect.
            content.layoutParams = params
        }
    }

    private fun findHeader(view: View?): AppBarLayout? {
        // Depth-first search that returns the first AppBarLayout in child order.
        if (view is AppBarLayout) return view
        val group = view as? ViewGroup ?: return null
        for (index in 0 until group.childCount) {
            findHeader(group.getChildAt(index))?.let { return it }
        }
        return null
    }

    private fun unbind() {
        // Cancelling first stops a queued GONE from landing after the page has left.
        bottomBar.removeCallbacks(applyVisibility)
        pendingVisibility = null
        header?.removeOnOffsetChangedListener(offsetListener)
        // This runs before header and page are cleared, so the leaving page's counts and strips
        // are also reset.
        setVisibility(View.VISIBLE)
        header = null
        page = null
    }

    override fun onDestroy(owner: LifecycleOwner) {
        unbind()
        // Unregistering the callbacks and the lifecycle observer releases both registrations made
        // in init.
        fragments.unregisterFragmentLifecycleCallbacks(this)
        owner.lifecycle.removeObserver(this)
    }
}
