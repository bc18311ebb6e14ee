/*
 * Builds a horizontally scrolling row of shortcut tiles, one for each feature not already in the
 * bottom navigation bar, and appends it to a grouped menu's column. addTo inflates the bottom-nav
 * menu only to borrow its item icons and attaches the scroll container. It then hands off to
 * render, which fills the row; tapping a tile opens that feature through the sheet.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment
import app.iso.gk.R
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.utils.NavigationCustomization

object FeatureSlider {
    fun addTo(menu: GroupedMenuUi, sheet: DialogFragment) {
        val c = menu.context
        // The PopupMenu only supplies an empty Menu to inflate into; icons are later looked up in
        // it by item id.
        val icons = PopupMenu(c, menu.column).menu
        MenuInflater(c).inflate(R.menu.bottom_nav_menu, icons)
        val row = LinearLayout(c).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(menu.dp(4), menu.dp(4), menu.dp(4), menu.dp(8)) }
        val s = HorizontalScrollView(c).apply { isHorizontalScrollBarEnabled = true; addView(row); contentDescription = "Feature shortcuts" }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        menu.column.addView(s, LinearLayout.LayoutParams(-1, -2)); render(row, c, sheet, s, icons, menu)
    }

    private fun render(row: LinearLayout, c: Context, sheet: DialogFragment, slider: HorizontalScrollView, icons: Menu, menu: GroupedMenuUi) {
        row.removeAllViews()
        val state = NavigationCustomization.initial(c)
        val alphabetical = NavigationCustomization.alphabeticalOptions.map { it.id }
        // This is null when the sheet has no activity or the activity has no nav_view, in which
        // case the saved shown set is used instead.
        val navMenu = sheet.activity?.findViewById<GalleryBottomNavigationView>(R.id.nav_view)?.menu
        // Features already visible in the bottom bar are not repeated in the slider
        val visibleInBottomBar = navMenu?.let { m -> (0 until m.size()).map { m.getItem(it) } }
            ?.filter { it.isVisible }?.map { it.itemId }?.toSet()
            ?: state.shown
        val pinned = setOf(
            R.id.bottomSettings, R.id.recycleBinNavItem
        )
        alphabetical.filter { it !in pinned && it !in visibleInBottomBar }.forEach { id ->
            val option = NavigationCustomization.options.first { option -> option.id == id }
            // mutate gives a drawable whose state is not shared with the menu item's icon.
            val icon = if (id == R.id.libraryFragment) AppCompatResources.getDrawable(
                c, R.drawable.ic_library_list
            ) else icons.findItem(id).icon?.mutate()
            LabeledShortcutTile.create(
                c, if (option.title == "Duplicates") "Duplicates\nScan" else option.title, icon
            ) { SheetNavigationActions.openFeature(sheet, id) }.also {
                val p = LinearLayout.LayoutParams(menu.dp(108), -2)
                p.marginEnd = menu.dp(8)
                row.addView(it, p)
            }
        }
        // Resets the slider so its first tile is visible.
        slider.scrollTo(0, 0)
    }
}
