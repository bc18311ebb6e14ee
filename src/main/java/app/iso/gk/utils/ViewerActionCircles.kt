/*
 * Gives media viewer action buttons a circular hover, focus and press layer centred in the view.
 * It keeps that layer matched to header buttons as they resize. apply sizes the circle from the
 * view's current dimensions, so it only makes sense after layout. bindHeaders rescans the tree on
 * each global layout and calls apply only when a button's size changes, until the owner is
 * destroyed.
 */
package app.iso.gk.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import com.google.android.material.appbar.AppBarLayout
import java.util.WeakHashMap

object ViewerActionCircles {
    /**
     * Applies a centered circular hover/selection layer behind media viewer actions.
     */
    fun apply(view: View, diameter: Int) {
        // The insets centre a circle of the given diameter. A 56 by 40 view with diameter 40 gets
        // insets of 8 on the left and right and 0 on the top and bottom.
        val left = (view.width - diameter) / 2
        val top = (view.height - diameter) / 2
        val stateBackground = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_hovered), oval(left, top, view, diameter, ContextCompat.getColor(view.context, R.color.media_hover)))
            addState(intArrayOf(android.R.attr.state_focused), oval(left, top, view, diameter, ContextCompat.getColor(view.context, R.color.media_hover)))
            addState(intArrayOf(), oval(left, top, view, diameter, Color.TRANSPARENT))
        }
        // Setting a background can replace the view's padding with the drawable's, so the original
        // padding is restored afterwards.
        val rememberedPadding = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        // The white oval acts only as a mask, keeping the pressed ripple inside the circle. The
        // state list underneath shows the hover colour while the view is hovered or focused.
        view.background = RippleDrawable(
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
                intArrayOf(ContextCompat.getColor(view.context, R.color.media_ripple), Color.TRANSPARENT),
            ),
            stateBackground,
            oval(left, top, view, diameter, Color.WHITE),
        )
        view.setPadding(rememberedPadding[0], rememberedPadding[1], rememberedPadding[2], rememberedPadding[3])
    }

    private fun oval(left: Int, top: Int, view: View, targetPx: Int, color: Int) = InsetDrawable(
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        },
        left,
        top,
        view.width - targetPx - left,
        view.height - targetPx - top,
    )

    /** Reapplies the circles to header actions whenever the layout settles with a new size. */
    fun bindHeaders(owner: LifecycleOwner, root: View) {
        // Holds the last width, height and diameter applied to each view. Weak keys let views
        // leave the hierarchy without this map holding them.
        val sized = WeakHashMap<View, List<Int>>()
        val ids = setOf(R.id.layoutHeaderMusic, R.id.layoutHeaderPhotos, R.id.layoutHeaderVideos)
        fun visit(view: View, inHeader: Boolean = false) {
            // Header status passes down to every descendant of an AppBarLayout. Views inside a
            // RecyclerView are never visited.
            val header = inHeader || view is AppBarLayout
            if (header && view.isVisible && (view is ImageButton || view.id in ids) &&
                view.width > 0 && view.height > 0) {
                // The circle is capped at 48 dp and at the shorter side. At density 2.75 the cap
                // is 132 px, so a 144 by 120 button gets 120.
                val target = minOf(
                    view.width,
                    view.height,
                    (48 * view.resources.displayMetrics.density).toInt(),
                )
                val footprint = listOf(view.width, view.height, target)
                if (sized[view] != footprint) {
                    sized[view] = footprint
                    apply(view, target)
                }
            }
            if (view is ViewGroup && view !is RecyclerView) repeat(view.childCount) { visit(view.getChildAt(it), header) }
        }
        val listener = ViewTreeObserver.OnGlobalLayoutListener { visit(root) }
        root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // The listener is removed only through an observer that is still alive, because
                // removal on a dead observer throws.
                if (root.viewTreeObserver.isAlive) root.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        })
    }
}
