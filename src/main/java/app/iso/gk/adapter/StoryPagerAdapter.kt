/*
 * Pages StoryFragment instances over a list of albums in a ViewPager, one page per album, passing
 * the position and album to each fragment.
 */
package app.iso.gk.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.iso.gk.model.Album
import app.iso.gk.ui.foryou.StoryFragment

class StoryPagerAdapter(fragmentManager: FragmentManager, private val albums: List<Album>) : FragmentStatePagerAdapter(fragmentManager, 1) {

    override fun getItem(position: Int): Fragment {
        return StoryFragment.newInstance(position, albums[position])
    }

    override fun getCount() = albums.size

    /**
     * Fetches the fragment for a position through instantiateItem, which can create the fragment
     * if it does not exist yet. finishUpdate runs in finally to close the adapter update, and the
     * result is null when the item is not a Fragment.
     */
    fun findFragmentByPosition(viewPager: ViewPager, position: Int): Fragment? {
        try {
            return instantiateItem(viewPager as ViewGroup, position) as? Fragment
        } finally {
            finishUpdate(viewPager as ViewGroup)
        }
    }

}
