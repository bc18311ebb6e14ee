/*
 * Rearranges a collapsing app-bar header for narrow portrait screens by pulling media count views,
 * priority buttons and extra image buttons out of their parents into captioned cells. Those cells
 * live in a panel added to the AppBarLayout below the header. An arrow appended to the actions row
 * shows or hides the panel. A pre-draw listener reruns collection before each draw, so views newly
 * placed in the source containers and visibility changes are picked up, and reflow lays the cells
 * out in rows. Nothing is wired unless the actions row exists, and onDestroy removes the listener
 * and the panel.
 */
package app.iso.gk.utils

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.color.MaterialColors

/**
 * Construction has side effects: when the actions row is found, it changes the header and app bar
 * at once, and it always registers itself on the owner's lifecycle.
 */
class CompactPhoneHeader(
    owner: LifecycleOwner,
    private val bar: AppBarLayout,
    private val header: CollapsingToolbarLayout,
    private val priorities: LinearLayout,
) : DefaultLifecycleObserver {
    /**
     * Null when the header has no such child; init then wires nothing and collect returns early.
     */
    private val actions = header.findViewById<HeaderActionsRow>(R.id.layoutHeaderSearch)
    private val counts = header.findViewById<LinearLayout>(R.id.layoutHeaderMediaCounts)
    /**
     * Maps each moved control to the cell wrapping it; insertion order decides the order of cells
     * in the extra rows.
     */
    private val controls = linkedMapOf<View, LinearLayout>()
    private val panel = LinearLayout(header.context).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        setPadding(dp(12), dp(4), dp(12), dp(8))
        setBackgroundColor(MaterialColors.getColor(header, R.attr.colorSurface))
    }
    private val main = LinearLayout(header.context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val extras = LinearLayout(header.context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Built in code and appended to the actions row, so collect must exclude it explicitly or it
     * would be moved into its own panel.
     */
    private val arrow = AppCompatImageButton(header.context).apply {
        contentDescription = "Show header actions"
        tag = "compactHeaderArrow"
        setImageResource(R.drawable.ic_arrow_down)
        imageTintList = ColorStateList.valueOf(
            MaterialColors.getColor(header, android.R.attr.textColorPrimary)
        )
        setPadding(dp(12), dp(12), dp(12), dp(12))
        val out = TypedValue()
        context.theme.resolveAttribute(
            android.R.attr.selectableItemBackgroundBorderless,
            out,
            true
        )
        setBackgroundResource(out.resourceId)
        // Opens when the panel is hidden and closes when it is visible, so each tap flips the
        // state.
        setOnClickListener { setOpen(panel.visibility != View.VISIBLE) }
    }
    /**
     * Position in this list sets left-to-right order in the main row; any control whose id is
     * absent, such as music or letters, goes to the extra rows.
     */
    private val mainIds = listOf(
        R.id.layoutHeaderPhotos,
        R.id.layoutHeaderVideos,
        R.id.btnFindDuplicates,
        R.id.btnPriorityCloud,
        R.id.btnPriorityPin,
        R.id.btnPriorityHeart,
    )

    // Re-collects header controls into the panel before each draw.
    private val listener = ViewTreeObserver.OnPreDrawListener {
        collect()
        true
    }

    init {
        if (actions != null) {
            header.isTitleEnabled = false
            header.contentScrim = null
            panel.tag = "compactHeaderPanel"
            panel.addView(main, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            panel.addView(extras, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            bar.addView(panel, AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT).apply {
                // Zero flags keep the panel in place instead of scrolling away with the collapsing
                // header.
                scrollFlags = 0
            })
            actions.addView(arrow, LinearLayout.LayoutParams(dp(44), dp(44)))
            actions.compactTray = true
            header.viewTreeObserver.addOnPreDrawListener(listener)
        }
        owner.lifecycle.addObserver(this)
    }

    /**
     * Converts dp to pixels and truncates, e.g. dp(12) at density 2.75 gives 33.
     */
    private fun dp(n: Int) = (n * header.resources.displayMetrics.density).toInt()

    /**
     * Known ids get fixed captions; others use their content description up to the first colon, so
     * "Sort: name" yields "Sort", and a blank or missing one yields "Files".
     */
    private fun label(v: View): String {
        return when (v.id) {
            R.id.layoutHeaderPhotos -> "Photos"
            R.id.layoutHeaderVideos -> "Videos"
            R.id.layoutHeaderMusic -> "Music"
            R.id.btnPriorityCloud -> "Cloud"
            R.id.btnPriorityPin -> "Pin"
            R.id.btnPriorityHeart -> "Favorites"
            R.id.btnFindDuplicates -> "Duplicates"
            R.id.btnToggleAlphabet -> "Letters"
            else -> v.contentDescription?.toString()?.substringBefore(':')?.takeIf { it.isNotBlank() } ?: "Files"
        }
    }

    // Moves header controls into captioned cells and keeps cell visibility and toolbar title in sync.
    private fun collect() {
        val actions = actions ?: return
        val incoming = mutableListOf<View>()
        // Gathers counts first, then priority buttons, then action image buttons other than the
        // arrow, search and menu.
        counts?.let { count -> repeat(count.childCount) { i -> incoming += count.getChildAt(i) } }
        repeat(priorities.childCount) { i -> incoming += priorities.getChildAt(i) }
        repeat(actions.childCount) { i ->
            val v = actions.getChildAt(i)
            if (v is ImageButton && v != arrow && v.id != R.id.btnSearch && v.id != R.id.btnMenu) incoming += v
        }
        // Views with no id that are gone are skipped; every other view is detached and wrapped in
        // a fresh cell. A moved view leaves its source container, so later passes only see views
        // newly placed there.
        incoming.forEach { v ->
            if (v.id == View.NO_ID && v.visibility == View.GONE) return@forEach
            (v.parent as? ViewGroup)?.removeView(v)
            val cell = LinearLayout(header.context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL; minimumHeight = dp(76) }
            // Screen readers skip the caption, and tapping it forwards a click to the control.
            val caption = TextView(header.context).apply { text = label(v); textSize = 10f; gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL; maxLines = 1; setTextColor(MaterialColors.getColor(header, android.R.attr.textColorPrimary)); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
            if (v is ImageButton) {
                v.setPadding(dp(12), dp(12), dp(12), dp(12))
                cell.addView(v, LinearLayout.LayoutParams(dp(44), dp(44)))
                cell.addView(caption, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                caption.setOnClickListener { v.performClick() }
            } else {
                // Count layouts are stacked vertically and their children lose start margins so
                // they centre inside the cell.
                if (v is LinearLayout) {
                    v.orientation = LinearLayout.VERTICAL
                    v.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    repeat(v.childCount) { i ->
                        val child = v.getChildAt(i)
                        (child.layoutParams as? LinearLayout.LayoutParams)?.let { child.layoutParams = it.apply { marginStart = 0 } }
                    }
                }
                cell.addView(v, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)))
                cell.addView(caption, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                caption.setOnClickListener { v.performClick() }
            }
            // A view collected again replaces its old cell here, and reflow then drops the stale
            // cell.
            controls[v] = cell
        }
        // Layout is rebuilt only when this pass actually wrapped a view.
        if (incoming.any { it in controls }) reflow()
        var changed = false
        controls.forEach { (v, cell) ->
            val visible = if (v.parent === cell) v.visibility else View.GONE
            if (cell.visibility != visible) {
                cell.visibility = visible
                changed = true
            }
        }
        if (changed) reflow()
        // While the search view shows, the toolbar title is blanked; assigning only on change
        // avoids resetting the title on every pre-draw pass.
        val searchOpen = actions.findViewById<View>(R.id.headerSearchView)?.visibility == View.VISIBLE
        header.findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            val title = if (searchOpen) "" else header.title ?: ""
            if (toolbar.title != title) toolbar.title = title
        }
        // Priorities and the menu button are hidden again on every pass, undoing anything that
        // shows them.
        priorities.visibility = View.GONE
        actions.findViewById<View>(R.id.btnMenu)?.visibility = View.GONE
        actions.findViewById<View>(R.id.btnSearch)?.let { v ->
            if (v.layoutParams.width != dp(44)) {
                v.layoutParams = v.layoutParams.apply { width = dp(44); height = dp(44) }
                (v as? ImageView)?.setPadding(dp(12), dp(12), dp(12), dp(12))
            }
        }
    }

    // Main controls go in one row in mainIds order; other visible ones in rows of five.
    private fun reflow() {
        // Both containers are emptied and rebuilt from controls each time.
        main.removeAllViews()
        extras.removeAllViews()
        // Main cells are kept even when hidden, sorted by list position, so cloud at index 3 lands
        // before heart at index 5.
        val changed = controls.filterKeys { it.id in mainIds }
            .entries.sortedBy { mainIds.indexOf(it.key.id) }
        changed.forEach { (_, cell) ->
            (cell.parent as? ViewGroup)?.removeView(cell)
            main.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Only visible controls fill extra rows; seven of them give rows of five and two, and
        // equal weights split each row's width evenly.
        val row = controls.filterKeys { it.id !in mainIds && it.visibility == View.VISIBLE }
        row.values.chunked(5).forEach { chunk ->
            val line = LinearLayout(header.context)
            chunk.forEach { cell ->
                (cell.parent as? ViewGroup)?.removeView(cell)
                line.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            extras.addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        extras.visibility = if (row.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun setOpen(open: Boolean) {
        // Collecting first ensures the panel content is current before it is shown.
        collect()
        panel.visibility = if (open) View.VISIBLE else View.GONE
        arrow.rotation = if (open) 180f else 0f
        arrow.isSelected = open
        arrow.contentDescription = if (open) "Hide header actions" else "Show header actions"
        ViewCompat.setStateDescription(arrow, if (open) "Expanded" else "Collapsed")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Removing a listener from a dead ViewTreeObserver throws, hence the liveness check.
        if (header.viewTreeObserver.isAlive) header.viewTreeObserver.removeOnPreDrawListener(listener)
        bar.removeView(panel)
    }

    companion object {
        /**
         * True only when the smallest width is under 600dp and the device is in portrait, e.g.
         * 411dp portrait passes, while landscape or 600dp fails.
         */
        fun applies(view: View): Boolean {
            val c = view.resources.configuration
            return c.smallestScreenWidthDp < 600 && c.orientation == Configuration.ORIENTATION_PORTRAIT
        }
    }
}
