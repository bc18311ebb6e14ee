/*
 * Builds a row of toggle buttons for a collapsing app bar and keeps them in sync with per-scope
 * priority-sorting preferences. The pin, heart and optional cloud buttons write booleans keyed
 * "<scope>:…" into the shared "priority_sorting" file through PrioritySorting. They never redraw
 * themselves directly. Instead, the preference listener sees the write, calls refresh() to restyle
 * every button, and then calls the caller's changed callback so the list can be re-sorted. The
 * listeners are registered in init and removed when the lifecycle owner is destroyed.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.color.MaterialColors

/**
 * All views are created and wired in the constructor, so the header and its context must already
 * exist when this is built; showCloud and findDuplicates decide which optional buttons exist at
 * all.
 */
class PriorityHeader(
    owner: LifecycleOwner,
    private val appBar: AppBarLayout,
    private val header: CollapsingToolbarLayout,
    private val scope: String,
    showHeart: Boolean = true,
    findDuplicates: (() -> Unit)? = null,
    private val compactHeader: Boolean = true,
    showCloud: Boolean = false,
    private val changed: () -> Unit
) : DefaultLifecycleObserver {
    private val context = header.context
    private val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The tag labels the row as the priority control group; the row is handed to
        // ExpandedHeaderActions below.
        tag = "priorityControls"
    }
    private val pin = button(R.drawable.ic_pin, R.id.btnPriorityPin)
    private val cloud = if (showCloud) button(R.drawable.ic_sync_cloud, R.id.btnPriorityCloud) else null
    private val heart = button(R.drawable.ic_favorites, R.id.btnPriorityHeart)
    private val prefs = PrioritySorting.prefs(context)
    private val settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    /**
     * The listener is stored in a field because SharedPreferences holds registered listeners only
     * weakly. A lambda passed inline could be collected and stop firing. Only keys in this scope,
     * or a null key (reported when a file is cleared), trigger a refresh.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key.startsWith("$scope:")) {
            refresh()
            changed()
        }
    }

    init {
        // The library scope is left out here. For other scopes, the favorites key is written once
        // if it is missing, so later reads find a stored value.
        if (showHeart && scope != PrioritySorting.LIBRARY) {
            val hadCurrentHeart = prefs.contains("$scope:favorites")
            if (!hadCurrentHeart) {
                prefs.edit().putBoolean("$scope:favorites", PrioritySorting.favorites(context, scope)).apply()
            }
        }
        if (findDuplicates != null) {
            val duplicate = button(R.drawable.ic_duplicates, R.id.btnFindDuplicates)
            duplicate.contentDescription = "Find likely duplicates"
            duplicate.setOnClickListener { findDuplicates() }
            duplicate.imageTintList = ColorStateList.valueOf(
                MaterialColors.getColor(header, android.R.attr.textColorSecondary)
            )
            // Buttons are added left to right in this order: duplicates, cloud, pin, heart.
            row.addView(
                duplicate,
                LinearLayout.LayoutParams(
                    dp(48),
                    dp(if (compactHeader) 44 else 48)
                )
            )
        }
        if (cloud != null) {
            // The cloud button starts hidden and only shows after showCloudAccess(true).
            cloud.visibility = View.GONE
            row.addView(
                cloud,
                LinearLayout.LayoutParams(
                    dp(48),
                    dp(if (compactHeader) 44 else 48)
                )
            )
            cloud.setOnClickListener {
                // This only flips the stored flag; the restyling happens through the preference
                // listener calling refresh().
                prefs.edit().putBoolean("$scope:cloud", !prefs.getBoolean("$scope:cloud", false)).apply()
            }
        }
        row.addView(pin, LinearLayout.LayoutParams(
            dp(48),
            dp(if (compactHeader) 44 else 48)
        ))
        if (showHeart) {
            row.addView(heart, LinearLayout.LayoutParams(
                dp(48),
                dp(if (compactHeader) 44 else 48)
            ))
        }
        ExpandedHeaderActions(owner, appBar, header, row, compactHeader)
        // Each click writes the inverted current value. The listener then refreshes the buttons
        // and calls changed().
        pin.setOnClickListener { PrioritySorting.setPins(context, scope, !PrioritySorting.pins(context, scope)) }
        heart.setOnClickListener {
            PrioritySorting.setFavorites(context, scope, !PrioritySorting.favorites(context, scope))
        }
        // The same listener watches both files, so a key in "Settings" triggers a refresh only if
        // it starts with this scope's prefix or is null.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener)
        settings.registerOnSharedPreferenceChangeListener(preferenceListener)
        // Observing the owner lets onDestroy unregister both listeners when the owner goes away.
        owner.lifecycle.addObserver(this)
        // Runs once at the end so the buttons show the stored state before any preference changes.
        refresh()
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 48 dp at density 2.625 is
     * 126.0, which gives 126 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Compact headers trim the vertical padding from 12 to 10 dp, matching the 44 dp row height
     * instead of 48.
     */
    private fun button(icon: Int, viewId: Int): ImageButton = ImageButton(context).apply {
        id = viewId
        setImageResource(icon)
        setPadding(
            dp(12),
            dp(if (compactHeader) 10 else 12),
            dp(12),
            dp(if (compactHeader) 10 else 12)
        )
        val outValue = TypedValue()
        // Resolves the theme's borderless ripple so the icon has no visible box.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    /**
     * An off button is dimmed to 55% opacity and tinted with the secondary text colour. Its
     * content description, "label: on/off text", is reused as the tooltip.
     */
    private fun bind(button: ImageButton, on: Boolean, label: Int) {
        button.isSelected = on
        button.imageTintList = ColorStateList.valueOf(
            MaterialColors.getColor(
                header,
                if (on) R.attr.colorPrimary else android.R.attr.textColorSecondary
            )
        )
        button.alpha = if (on) 1f else 0.55f
        button.contentDescription = "${context.getString(label)}: ${
            context.getString(if (on) R.string.priority_on else R.string.priority_off)}"
        TooltipCompat.setTooltipText(button, button.contentDescription)
    }

    fun showCloudAccess(available: Boolean) {
        // Does nothing when the header was built without showCloud.
        cloud?.visibility = if (available) View.VISIBLE else View.GONE
    }

    private fun refresh() {
        // The cloud button is styled inline, with fixed English text instead of string resources.
        cloud?.let {
            it.isSelected = prefs.getBoolean("$scope:cloud", false)
            it.alpha = if (it.isSelected) 1f else 0.55f
            it.imageTintList = ColorStateList.valueOf(
                MaterialColors.getColor(
                    header,
                    if (it.isSelected) R.attr.colorPrimary else android.R.attr.textColorSecondary
                )
            )
            it.contentDescription = "Cloud albums first: ${if (it.isSelected) "On" else "Off"}"
            TooltipCompat.setTooltipText(it, it.contentDescription)
        }
        bind(pin, PrioritySorting.pins(context, scope), R.string.pinned_first)
        val favorites = PrioritySorting.favorites(context, scope)
        heart.setImageResource(if (favorites) R.drawable.ic_favorites else R.drawable.ic_not_favorite)
        bind(heart, favorites, R.string.priority_favorites_first)
        // This runs after bind so an active heart gets the dedicated favourite colour instead of
        // colorPrimary.
        if (favorites) heart.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(context, R.color.favorite_active)
        )
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Mirrors the two registrations in init.
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        settings.unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }
}
