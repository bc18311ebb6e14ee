/*
 * Shows the stories held in App.stories in a pager and turns pages in answer to PageViewListener
 * callbacks, finishing when no next page is left. The shared list is cleared when the activity is
 * destroyed for good.
 */
package app.iso.gk.ui.foryou

import android.os.Bundle
import app.iso.gk.adapter.StoryPagerAdapter
import app.iso.gk.databinding.ActivityStoriesBinding
import app.iso.gk.main.App
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.PageViewListener

class StoriesActivity : ThemedActivity(), PageViewListener {

    private val binding by lazy { ActivityStoriesBinding.inflate(layoutInflater) }
    /**
     * The adapter gets its own copy of App.stories, so clearing the shared list in onDestroy does
     * not empty the pager.
     */
    private val adapter by lazy {
        StoryPagerAdapter(
            supportFragmentManager,
            App.stories.toMutableList()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupViewPager()
    }

    private fun setupViewPager() {
        binding.viewPager.adapter = adapter
    }

    override fun onPreviousPageView() {
        binding.viewPager.backPage()
    }

    override fun onNextPageView() {
        // finish() is handed to haveNextPage as the action to run.
        binding.viewPager.haveNextPage { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Empties the shared list so the stories are not kept once this screen is closed for good.
        if (!isChangingConfigurations) App.stories = arrayListOf()
    }
}
