/*
 * Keeps the centre playback controls sized to, and centred over, whichever media view is visible.
 * The init block anchors the controls at the parent's top-start corner, so the translations
 * computed on each global layout pass measure from a fixed origin. The layout listener is removed
 * when the owner is destroyed.
 */
package app.iso.gk.utils

import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.databinding.ActivityVideoPlayerBinding

class ViewerPlaybackAlignment(owner: LifecycleOwner, private val binding: ActivityVideoPlayerBinding) : DefaultLifecycleObserver {
    private val listener = ViewTreeObserver.OnGlobalLayoutListener(::align)
    init {
        // The sibling-alignment rules are replaced by parent anchoring, so the controls' left and
        // top do not depend on the media view.
        binding.centerPlaybackControls.updateLayoutParams<RelativeLayout.LayoutParams> {
            removeRule(RelativeLayout.ALIGN_START)
            removeRule(RelativeLayout.ALIGN_END)
            removeRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.ALIGN_PARENT_START)
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
        }
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        owner.lifecycle.addObserver(this)
    }
    private fun align() {
        val media = if (binding.photoView.isVisible) binding.photoView else binding.playerView
        // Skipped until the media has been laid out with a real size.
        if (media.width <= 0 || media.height <= 0) return
        val controls = binding.centerPlaybackControls
        val lp = controls.layoutParams
        // The layout params are reassigned only when the width changes, because each reassignment
        // requests another layout pass and fires this listener again.
        if (lp.width != media.width) { lp.width = media.width; controls.layoutParams = lp }
        controls.translationX = (media.left + media.width / 2f) - (controls.left + controls.width / 2f)
        // Moves the centres together. For example, media at top 200 with height 600 has its centre
        // at 500, and controls at top 0 with height 100 have theirs at 50, so translationY is 450.
        controls.translationY = (media.top + media.height / 2f) - (controls.top + controls.height / 2f)
    }
    override fun onDestroy(owner: LifecycleOwner) {
        if (binding.root.viewTreeObserver.isAlive) binding.root.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
