/*
 * Builds a bottom-sheet menu by appending views, in call order, to one vertical LinearLayout held
 * inside a NestedScrollView, so the sheet's layout is simply the order of the builder calls. Some
 * builders create views directly, and others hand the column to shared helper objects. actionRow
 * converts action lambdas into generated view ids and then delegates to quickActions, and
 * titleSwitch rearranges the view that row returns. showExpanded attaches the scroll view to a
 * dialog, opens it fully expanded and pads it for navigation-bar and keyboard insets.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import app.iso.gk.R
import app.iso.gk.utils.scrollVerticalWheel
import app.obvoto.shared.controls.SettingsSectionHeading
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/**
 * Builds a grouped menu inside a scrollable column: headers, sections, rows, switches and
 * quick-action tiles, shown in a bottom sheet via [showExpanded].
 */
class GroupedMenuUi(val context: Context, private val verticalWheel: Boolean = false) {
    /**
     * Multiplies by screen density and truncates toward zero: at density 2.75, dp(16) is 44.0,
     * giving 44, and at density 0.75, dp(1) gives 0.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(20))
    }

    /**
     * When verticalWheel is false, the short-circuit skips scrollVerticalWheel entirely; otherwise
     * the event is handled by default scrolling only if that helper returns false.
     */
    val scroll: NestedScrollView = object : NestedScrollView(context) {
        override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
            (verticalWheel && scrollVerticalWheel(event)) || super.dispatchGenericMotionEvent(event)
    }.apply { isFillViewport = false; isNestedScrollingEnabled = true; addView(column) }

    /**
     * clipToPadding is false, so content scrolls through the bottom padding instead of being cut
     * off above it. The listener replaces all padding with navigation-bar and IME insets, forces
     * the top to 0, and passes the insets on. The expanded state is set after show, and the final
     * requestApplyInsets makes the listener run once the view is attached.
     */
    fun showExpanded(dialog: BottomSheetDialog) {
        scroll.clipToPadding = false
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
            val safe = insets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime())
            view.setPadding(safe.left, 0, safe.right, safe.bottom); insets
        }
        dialog.setContentView(scroll)
        dialog.behavior.skipCollapsed = true
        dialog.show()
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        ViewCompat.requestApplyInsets(scroll)
    }

    /**
     * Resolves a theme attribute through the column's context, so colors follow the dialog's
     * theme.
     */
    private fun color(attr: Int): Int = MaterialColors.getColor(column, attr)

    fun header(title: String, close: () -> Unit) {
        SharedSheetHeader.add(column, title, action = close)
    }

    /**
     * Differs from header only in the true third argument given to SharedSheetHeader.add.
     */
    fun backHeader(title: String, back: () -> Unit) {
        SharedSheetHeader.add(column, title, true, back)
    }

    fun proCard(action: () -> Unit) {
        SharedProCard.add(column, action)
    }

    /** A tonal [MaterialButton] for a sheet's shortcuts. */
    fun shortcutButton(title: String, action: () -> Unit): MaterialButton =
        MaterialButton(context).apply {
            text = title
            isAllCaps = false
            textSize = 16f
            minHeight = dp(56)
            cornerRadius = dp(12)
            backgroundTintList = ColorStateList.valueOf(color(R.attr.colorSecondary))
            setTextColor(color(R.attr.colorOnSecondary))
            setOnClickListener { action() }
        }

    fun navigationButton(title: String, action: () -> Unit) {
        // Full width, with an 8dp gap before the next child.
        column.addView(
            shortcutButton(title, action),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(8) }
        )
    }

    /**
     * A row of equal-width vertical tiles, one per (label, icon, id) entry. Tapping a tile passes its
     * id to [dispatch]; a non-blank entry in [details] is shown under the label and read out with it.
     */
    fun quickActions(
        actions: List<Triple<String, Int, Int>>,
        dispatch: (Int) -> Unit,
        details: Map<Int, String> = emptyMap(),
        compact: Boolean = false
    ): LinearLayout {
        // The tag is a fixed string, so every row made here carries the same one.
        val quick = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            tag = "quickActions"
        }
        // Each tile gets width 0 and weight 1, so tiles split the row equally; three tiles in
        // 300px are 100px each.
        for ((label, icon, id) in actions) {
            // A blank detail counts as absent, so the description is just the label instead of
            // "label, ".
            val detail = details[id]?.takeIf { it.isNotBlank() }
            val tile = LinearLayout(context).apply {
                // The tile's view id is the action id itself, which is also the value passed to
                // dispatch on click.
                this.id = id
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                isFocusable = true
                contentDescription = if (detail == null) label else "$label, $detail"
                setOnClickListener { dispatch(id) }
            }
            // Tiles with either delete icon use a fixed ARGB constant; all others use
            // colorPrimary.
            val tint = when (icon) {
                R.drawable.ic_delete, R.drawable.ic_recycle_bin -> 0xFFE53935.toInt()
                else -> color(R.attr.colorPrimary)
            }
            SharedIconActionContent.add(tile, label, icon, detail, compact, tint)
            quick.addView(
                tile,
                LinearLayout.LayoutParams(0, if (compact) dp(48) else ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
        }
        column.addView(quick)
        return quick
    }

    /** Quick-action row for (label, icon, action) entries; [details] is keyed by label. */
    fun actionRow(
        actions: List<Triple<String, Int, () -> Unit>>,
        details: Map<String, String> = emptyMap()
    ): LinearLayout {
        // One fresh view id per action, aligned by index with actions.
        val ids = actions.map { View.generateViewId() }
        val entries = actions.mapIndexed { index, action -> Triple(action.first, action.second, ids[index]) }
        // An id not in the list gives -1, so nothing runs.
        val dispatch: (Int) -> Unit = { id ->
            ids.indexOf(id).takeIf { it >= 0 }?.let { actions[it].third() }
        }
        // Details are matched by label. Actions without a detail are skipped, and duplicate labels
        // each receive the same text. Example: with "Copy" and "Share" and details {"Share" to
        // "3"}, the result is {ids[1] to "3"}.
        val tileDetails = actions.mapIndexedNotNull { index, action ->
            details[action.first]?.let { ids[index] to it }
        }.toMap()
        // Always uses the default non-compact layout.
        return quickActions(entries, dispatch, tileDetails)
    }

    fun section(title: String) {
        column.addView(TextView(context).apply {
            text = title
            textSize = 12f
            setTextColor(color(R.attr.colorPrimary))
            setPadding(0, dp(24), 0, dp(8))
        })
    }

    /** Compose section heading styled like a plain 12sp [TextView]. */
    fun sharedSection(title: String) {
        val style = TextStyle(
            color = Color(color(R.attr.colorPrimary)),
            fontSize = 12.sp,
            fontFamily = FontFamily(TextView(context).also { it.textSize = 12f }.typeface)
        )
        column.addView(ComposeView(context).apply {
            id = View.generateViewId()
            // The composition is released when the view leaves the window or its pool.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent { SettingsSectionHeading(title, style) }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Moves a row's title into a new line with a compact switch beside it. */
    fun titleSwitch(row: View, checked: Boolean, description: String, onChange: (Boolean) -> Unit) {
        // Requires the shape row() builds, a LinearLayout whose first child is a LinearLayout of
        // labels; any other view throws ClassCastException.
        val labels = row.let { it as LinearLayout }.getChildAt(0) as LinearLayout
        val title = labels.getChildAt(0)
        // The title must be detached before it can be added to the new line, since a view has one
        // parent.
        labels.removeViewAt(0)
        val line = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        line.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The getter lambda reads this local, and change updates it before forwarding, so the
        // switch sees its latest value.
        var current = checked
        line.addView(
            SharedToggleControls.compact(line, description, { current }, change = { current = it; onChange(it) })
        )
        // Inserted at index 0, so any detail text stays below the title line.
        labels.addView(line, 0, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Adds a [SharedSettingsRow] to the column. */
    fun sharedRow(title: String, detail: String? = null, destructive: Boolean = false,
                  showChevron: Boolean = true, action: () -> Unit): SharedSettingsRow =
        SharedSettingsRow(context, title, detail, destructive, showChevron, action)
            .also { column.addView(it) }

    fun row(title: String, detail: String? = null, destructive: Boolean = false,
            showChevron: Boolean = true, action: () -> Unit): View {
        val item = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(56); setPadding(dp(8), dp(8), dp(8), dp(8)); isFocusable = true
            val ripple = TypedValue()
            // The theme's selectable-item background gives the row its touch ripple.
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
            setBackgroundResource(ripple.resourceId)
            setOnClickListener { action() }
        }
        item.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = title; textSize = 16f
                if (destructive) setTextColor(color(R.attr.colorError))
            })
            // A null or blank detail adds no second line.
            if (!detail.isNullOrBlank()) addView(TextView(context).apply {
                text = detail; textSize = 12f; setTextColor(color(android.R.attr.textColorSecondary))
            })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (showChevron) item.addView(TextView(context).apply {
            text = "›"; textSize = 24f
            // The chevron is decorative and skipped by screen readers.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        column.addView(item)
        // A 1dp divider in textColorSecondary at 12% alpha follows every row, including the last.
        column.addView(
            View(context).apply { setBackgroundColor(color(android.R.attr.textColorSecondary)); alpha = 0.12f },
            LinearLayout.LayoutParams(-1, dp(1))
        )
        // Returns the row rather than the divider, which is the view titleSwitch expects.
        return item
    }

}
