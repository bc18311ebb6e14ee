/*
 * Keeps the bottom toolbar's content lined up with the video progress bar. A global-layout
 * listener on the player root reruns align() after every layout pass and writes
 * contentTranslationY on the toolbar. The listener is added at construction and removed when the
 * owner's lifecycle is destroyed.
 */
package app.iso.gk.utils

import android.view.ViewTreeObserver
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.databinding.ActivityVideoPlayerBinding

/**
 * While the video controls and the bottom toolbar are shown, lifts the toolbar content toward the
 * midpoint between the progress bar and the toolbar bottom, limited so that the content stays
 * inside the toolbar height.
 */
class ViewerActionRowAlignment(
    owner: LifecycleOwner,
    b: ActivityVideoPlayerBinding,
) : DefaultLifecycleObserver {
    private val binding = b
    private val listener = ViewTreeObserver.OnGlobalLayoutListener(::align)

    init {
        // Clipping keeps content that has been shifted upward from drawing outside the toolbar's
        // own bounds.
        binding.bottomToolbar.clipChildren = true
        binding.bottomToolbar.clipToPadding = true
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        owner.lifecycle.addObserver(this)
    }

    private fun align() {
        if (
            binding.videoControlsToolbar.isVisible.not() ||
            binding.bottomToolbar.isVisible.not()
        ) {
            // Reset here so that a hidden state never leaves an old offset in place.
            binding.bottomToolbar.contentTranslationY = 0f
            return
        }

        val sliderLocation = IntArray(2)
        val chromeLocation = IntArray(2)
        binding.seekBarVideoProgress.getLocationInWindow(sliderLocation)
        binding.bottomToolbar.getLocationInWindow(chromeLocation)

        val sliderCenter = sliderLocation[1] + binding.seekBarVideoProgress.height / 2f
        val chromeBottom = chromeLocation[1] + binding.bottomToolbar.height
        val intersectionCenter = (sliderCenter + chromeBottom) / 2f
        val restingCenter = chromeLocation[1] + binding.bottomToolbar.height / 2f

        val maxDiameter =
            (binding.bottomToolbar.height - 4f * binding.root.resources.displayMetrics.density)
                .coerceAtLeast(0f)
        // maxShift works out to min(4dp, height) / 2, so the content can rise by at most 2dp.
        // Example: a toolbar at top 1000 with height 56, a seek bar at top 980 with height 20 and
        // density 2 give intersection 1023 and resting center 1028. The maxShift is 4, so the -5
        // difference is clamped to -4. Any positive difference clamps to 0, so the content only
        // ever moves up.
        val maxShift = ((binding.bottomToolbar.height - maxDiameter) / 2f).coerceAtLeast(0f)
        binding.bottomToolbar.contentTranslationY =
            (intersectionCenter - restingCenter).coerceIn(-maxShift, 0f)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // A dead ViewTreeObserver throws when asked to remove a listener, so removal is skipped in
        // that case.
        if (binding.root.viewTreeObserver.isAlive) {
            binding.root.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
}
