/*
 * Builds a strip of checkable chips (a "0" toggle, A–Z and "#", plus an optional digit row) that
 * toggle entries in the filter, and adds it to the parent. Each chip click updates the filter,
 * re-renders, hides the keyboard and calls `changed`. `render` is the one place that syncs
 * visibility, lazy row building, header sizing and chip checked state, using the shared
 * `searchExpanded`, `hiddenByScroll` and `numbersExpanded` flags. When a visibility scope is
 * given, visibility comes from a stored preference. After the strip is attached, a posted task
 * adds a show/hide button to the header row and moves the strip into the collapsing toolbar,
 * growing the toolbar to fit.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.TooltipCompat
import app.iso.gk.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.chip.Chip
import com.google.android.material.color.MaterialColors

class AlphabetSearchStrip(
    parent: ViewGroup,
    search: View,
    private val filter: AlphabetSearchFilter,
    private val twoLetterRows: Boolean = false,
    // When set, visibility is persisted under a key scoped to this value instead of
    // following the search field.
    visibilityScope: String? = null,
    private val hideKeyboard: () -> Unit,
    private val changed: () -> Unit,
) {
    /**
     * Same as the primary constructor, but uses the SearchView's `closeSearchKeyboard` as the
     * keyboard-hiding hook.
     */
    constructor(
        parent: ViewGroup,
        search: SearchView,
        filter: AlphabetSearchFilter,
        twoLetterRows: Boolean = false,
        visibilityScope: String? = null,
        changed: () -> Unit,
    ) : this(parent, search, filter, twoLetterRows, visibilityScope, search::closeSearchKeyboard, changed)

    private val context = parent.context
    val view = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val buttons = LinkedHashMap<String, Chip>()
    /**
     * Starts expanded when any selected entry is a single digit, so a restored digit selection
     * shows the digit row.
     */
    private var numbersExpanded = filter.selected.any { it.length == 1 && it[0] in '0'..'9' }
    /**
     * A null key means the strip is unscoped; the preference listener, header install and attach
     * handling all check for it.
     */
    private val visibilityKey = visibilityScope?.let { "AlphabetShortcutsVisible:$it" }
    private val preferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    private val lettersView = scrollRow("Alphabet shortcuts")
    private val numbersView = scrollRow("Number shortcuts")
    private var visibilityButton: ImageButton? = null
    private var searchExpanded = false
    private var hiddenByScroll = false

    // Re-render only for this strip's key, or when a null key is reported.
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (visibilityKey != null && (changedKey == null || changedKey == visibilityKey)) {
                // Passes the last known search state, so only the stored preference can change the
                // outcome.
                render(searchExpanded)
            }
        }

    /**
     * Truncates after scaling; for example, at density 2.75, dp(48) is 132 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Rows hide their scrollbar and show a 24dp faded edge instead.
     */
    private fun scrollRow(description: String) = AlphabetScrollRow(context).apply {
        contentDescription = description
        isHorizontalScrollBarEnabled = false
        isHorizontalFadingEdgeEnabled = true
        setFadingEdgeLength(dp(24))
    }

    private fun row() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(dp(12), 0, dp(12), 0)
    }

    /**
     * Registers the chip in `buttons`, so `render` can later set its checked state from the
     * filter.
     */
    private fun addShortcut(row: LinearLayout, letter: String) {
        val chip = Chip(context).apply {
            text = letter
            isCheckable = true
            isCheckedIconVisible = false
            setEnsureMinTouchTargetSize(true)
            minWidth = dp(48)
            contentDescription = context.getString(R.string.alphabet_letter, letter)
            setOnClickListener {
                // A false result from toggle means the change was refused. The toast explains why,
                // and the following render resets the chip to the filter's real selection.
                if (!filter.toggle(letter)) Toast.makeText(context, R.string.alphabet_limit, Toast.LENGTH_SHORT).show()
                render(true)
                hideKeyboard()
                changed()
            }
        }
        buttons[letter] = chip
        row.addView(chip, LinearLayout.LayoutParams(dp(52), dp(48)))
    }

    /**
     * Created lazily on first use by `ensureLetterShortcuts`. `render` only touches it once
     * `lettersView` has children, so it is never created just to be hidden.
     */
    private val numberToggle by lazy {
        Chip(context).apply {
            text = "0"
            isCheckable = true
            isCheckedIconVisible = false
            setEnsureMinTouchTargetSize(true)
            minWidth = dp(48)
            setOnClickListener {
                numbersExpanded = !numbersExpanded
                render(true)
                hideKeyboard()
            }
        }
    }

    /**
     * Idempotent: letter rows are built only once, on the first visible render.
     */
    private fun ensureLetterShortcuts() {
        if (lettersView.childCount != 0) return
        val primary = row()
        val secondary = if (twoLetterRows) row() else null
        // There are 28 entries, with "numbers" standing for the digit toggle chip rather than a
        // letter.
        val values = listOf("numbers") + ('A'..'Z').map { it.toString() } + "#"
        // (28 + 1) / 2 = 14, so with two rows, indices 0–13 (toggle, A–M) go to the first row and
        // N–Z plus "#" go to the second.
        val split = (values.size + 1) / 2
        values.forEachIndexed { index, value ->
            val target = if (secondary != null && index >= split) secondary else primary
            if (value == "numbers") target.addView(numberToggle, LinearLayout.LayoutParams(dp(52), dp(48)))
            else addShortcut(target, value)
        }
        lettersView.addView(primary)
        // -1 is MATCH_PARENT. The child order is letters, optional second row, then digits;
        // `updateScrollingHeight` relies on this count.
        view.addView(lettersView, LinearLayout.LayoutParams(-1, dp(48)))
        if (secondary != null) {
            view.addView(
                scrollRow("Alphabet shortcuts, second row").apply { addView(secondary) },
                LinearLayout.LayoutParams(-1, dp(48)),
            )
        }
        view.addView(numbersView, LinearLayout.LayoutParams(-1, dp(48)))
    }

    // Adds a button that toggles the persisted strip visibility next to the duplicates button.
    private fun installVisibilityButton(parent: ViewGroup) {
        // Installs at most once, and quietly does nothing if there is no duplicates button or no
        // LinearLayout row to host the toggle.
        if (visibilityButton != null) return
        val star = parent.findViewById<ImageButton>(R.id.btnFindDuplicates) ?: return
        // Compact headers host the button in the priority controls row when there is one.
        val compactControls = if (CompactPhoneHeader.applies(parent)) {
            parent.findViewWithTag<LinearLayout>("priorityControls")
        } else null
        val row = compactControls ?: (star.parent as? LinearLayout) ?: return
        val scrollingBar = parent as? AppBarLayout
        val button = AppCompatImageButton(context).apply {
            id = R.id.btnToggleAlphabet
            setPadding(star.paddingLeft, star.paddingTop, star.paddingRight, star.paddingBottom)
            imageTintList = star.imageTintList
            val value = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)
            setBackgroundResource(value.resourceId)
            setOnClickListener {
                visibilityKey?.let {
                    // Flips the stored flag, which defaults to true. The preference listener then
                    // re-renders.
                    preferences.edit().putBoolean(it, !preferences.getBoolean(it, true)).apply()
                }
                // Expands the app bar at once, without animation, so the strip's new state is in
                // view.
                if (scrollingBar != null) scrollingBar.setExpanded(true, false)
            }
        }
        // Insert the toggle just before the duplicates button.
        row.addView(
            button,
            row.indexOfChild(star).coerceAtLeast(0),
            LinearLayout.LayoutParams(star.layoutParams.width, star.layoutParams.height),
        )
        visibilityButton = button
        // Keep the expanded title clear of the action row.
        val collapsingToolbar = parent.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        // For example, three 48dp buttons in the row give an end margin of 144dp + 24dp = 168dp.
        collapsingToolbar?.setExpandedTitleMarginEnd(row.childCount * star.layoutParams.width + dp(24))
    }

    /**
     * Ignores repeated values to avoid redundant renders.
     */
    fun setHiddenByScroll(hidden: Boolean) {
        if (hiddenByScroll == hidden) return
        hiddenByScroll = hidden
        render(searchExpanded)
    }

    /**
     * `expanded` is stored even when a scoped preference decides visibility, so later re-renders
     * can reuse it.
     */
    fun render(expanded: Boolean) {
        searchExpanded = expanded
        // Scoped strips use the persisted preference; others follow the search field.
        val visible = visibilityKey?.let { preferences.getBoolean(it, true) }
            ?: searchExpanded
        if (visible) {
            ensureLetterShortcuts()
            // The digit row is built once, on the first visible render with digits expanded.
            if (numbersExpanded && numbersView.childCount == 0) {
                val numbers = row()
                for (digit in '0'..'9') addShortcut(numbers, digit.toString())
                numbersView.addView(numbers)
            }
        }
        updateScrollingHeight(visible)
        // A strip moved into the scrolling header stays visible while scrolled.
        view.visibility = when {
            !visible -> View.GONE
            // A strip inside the scrolling header scrolls with it; others hide while scrolled away.
            hiddenByScroll && scrollingHeader == null -> View.GONE
            else -> View.VISIBLE
        }
        visibilityButton?.let { button ->
            button.setImageResource(if (visible) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
            button.isSelected = visible
            button.contentDescription =
                button.context.getString(if (visible) R.string.alphabet_hide_shortcuts else R.string.alphabet_show_shortcuts)
            TooltipCompat.setTooltipText(button, button.contentDescription)
        }
        numbersView.visibility = if (numbersExpanded) View.VISIBLE else View.GONE
        if (lettersView.childCount != 0) {
            numberToggle.isChecked = numbersExpanded
            numberToggle.contentDescription = context.getString(
                if (numbersExpanded) R.string.alphabet_hide_numbers else R.string.alphabet_show_numbers,
            )
        }
        // Syncs every chip, including digit chips, with the filter's current selection.
        buttons.forEach { (key, button) -> button.isChecked = key in filter.selected }
    }

    // Set once the strip has moved into the collapsing header, where it scrolls with the page.
    private var scrollingHeader: CollapsingToolbarLayout? = null
    /**
     * Original bottom margins of bottom-anchored header children, used as the base for lifting
     * them.
     */
    private val rowBottomMargins = LinkedHashMap<View, Int>()
    private var baseHeaderHeight = 0
    private var baseTitleBottom = 0

    private fun installScrollingHeader(parent: ViewGroup) {
        // Only scoped strips move into the header, and only once.
        if (visibilityKey == null || scrollingHeader != null) return
        val expanded = parent.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar) ?: return
        baseHeaderHeight = expanded.layoutParams.height
        // MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 have no fixed height to add to, so the strip
        // stays where it is.
        if (baseHeaderHeight <= 0) return // needs a fixed header height to extend
        baseTitleBottom = expanded.expandedTitleMarginBottom
        for (index in 0 until expanded.childCount) {
            val child = expanded.getChildAt(index)
            val childParams = child.layoutParams as? CollapsingToolbarLayout.LayoutParams ?: continue
            // Remember bottom-anchored children so they can be lifted above the strip.
            if (child.id != R.id.toolbar && childParams.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) {
                rowBottomMargins[child] = childParams.bottomMargin
            }
        }
        // Inserted at index 0 so the other header children, including the toolbar, draw above it.
        parent.removeView(view)
        expanded.addView(
            view,
            0,
            CollapsingToolbarLayout.LayoutParams(-1, -2).apply { gravity = Gravity.BOTTOM },
        )
        expanded.findViewById<View>(R.id.toolbar)?.apply {
            // Keep the toolbar opaque and drawn above the strip.
            setBackgroundColor(MaterialColors.getColor(this, R.attr.colorSurface))
            bringToFront()
        }
        scrollingHeader = expanded
        // Tags the parent as well as the strip, so the strip can be found from either view.
        parent.setTag(R.id.alphabetScrollStrip, this)
        render(searchExpanded)
    }

    private fun updateScrollingHeight(visible: Boolean) {
        val header = scrollingHeader ?: return
        // Example: one letter row plus the digit row gives childCount 2, so 48dp × 1 for letters
        // plus 48dp for digits = 96dp. Two letter rows with digits collapsed give 48dp × 2 = 96dp.
        // A hidden strip adds nothing.
        val expansion = if (visible) dp(48) * (view.childCount - 1) + if (numbersExpanded) dp(48) else 0 else 0
        // Assigns only on change, since setting layout params asks for a new layout.
        if (header.layoutParams.height != baseHeaderHeight + expansion) {
            header.layoutParams = header.layoutParams.apply { height = baseHeaderHeight + expansion }
        }
        if (header.expandedTitleMarginBottom != baseTitleBottom + expansion) {
            header.expandedTitleMarginBottom = baseTitleBottom + expansion
        }
        // Lift bottom-anchored header content by the same amount as the strip.
        rowBottomMargins.forEach { (child, baseMargin) ->
            val params = child.layoutParams as CollapsingToolbarLayout.LayoutParams
            // Each child moves up by the same amount from its remembered base, so repeated renders
            // do not add up.
            if (params.bottomMargin != baseMargin + expansion) {
                params.bottomMargin = baseMargin + expansion
                child.layoutParams = params
            }
        }
    }

    /**
     * Order matters: tag the strip, add it to the parent, then render once from the search field's
     * current visibility.
     */
    init {
        if (visibilityKey != null) view.setTag(R.id.alphabetScrollStrip, this)
        parent.addView(view, ViewGroup.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
        render(search.visibility == View.VISIBLE)
        if (visibilityKey != null) {
            // Re-registers the listener and re-runs header installation on each attach. The
            // install calls are guarded, so repeats change nothing.
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
                    // Install the header controls after the current pass.
                    parent.post {
                        installVisibilityButton(parent)
                        installScrollingHeader(parent)
                        render(searchExpanded)
                    }
                }
                // Unregisters while detached so preference changes do not render a strip that is
                // off screen.
                override fun onViewDetachedFromWindow(v: View) {
                    preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
                }
            })
            // Already attached: the attach callback does not fire for this attachment.
            if (view.isAttachedToWindow) {
                preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
            }
            // Runs the install for the current state. If the view attaches later, the attach
            // callback posts the same work again.
            parent.post {
                installVisibilityButton(parent)
                installScrollingHeader(parent)
                render(searchExpanded)
            }
        }
    }
}
