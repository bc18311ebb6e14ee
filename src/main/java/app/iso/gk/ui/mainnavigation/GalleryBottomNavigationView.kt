/*
 * Hosts a Compose bottom-navigation strip inside a FrameLayout and keeps the tab items in a
 * MenuBuilder inflated from a menu resource. Every menu change bumps a revision counter that the
 * composition reads, so edits to menu items redraw the strip. Taps go from the strip's onClick
 * through select, which asks the reselected and selected listeners first, then through checkTab,
 * which marks the item checked. Progress, badge and tint values are Compose-state properties that
 * callers set from outside. restoreTabOrder re-reads the saved tab order and calls hooks around
 * the swap.
 */
package app.iso.gk.ui.mainnavigation

import androidx.compose.runtime.Composable
import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.view.SupportMenuInflater
import androidx.appcompat.view.menu.MenuBuilder
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import app.iso.gk.R
import app.iso.gk.sync.SyncActivity
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.NavigationCustomization
import app.obvoto.shared.controls.BottomNavigationEntry
import app.obvoto.shared.controls.BottomNavigationStrip
import app.obvoto.shared.controls.NavigationActivityIcon
import app.obvoto.shared.controls.ProfileShortcutTap
import app.obvoto.shared.controls.syncNavigationActivityPhase
import com.google.android.material.color.MaterialColors

class GalleryBottomNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    private val menuResource: Int = R.menu.bottom_nav_menu,
    private val navigationHeight: Int = 76,
    private val navigationIconSize: Int = 24,
    private val surfaceAlpha: Float = 1f,
    private val useCustomizedOrder: Boolean = true,
) : FrameLayout(context, attrs) {

    /**
     * Raised on every menu change. Its value matters only because the composition and the icon
     * bitmap cache read it.
     */
    private var revision by mutableIntStateOf(0)
    /**
     * Forwards the builder's change notifications into revision, so checking, hiding or retitling
     * an item invalidates the Compose content.
     */
    private val menuBuilder = object : MenuBuilder(context) {
        override fun onItemsChanged(structureChanged: Boolean) {
            super.onItemsChanged(structureChanged)
            revision++
        }
    }
    val menu: Menu
        get() = menuBuilder

    /**
     * A false result vetoes the selection. When this is null, select still checks the tab, because
     * it only stops on an explicit false.
     */
    private var selectedListener: ((MenuItem) -> Boolean)? = null
    /**
     * When set, a tap on the already-checked item comes here instead. When null, a reselect falls
     * through to selectedListener.
     */
    private var reselectedListener: ((MenuItem) -> Unit)? = null
    var onProfileTap: (() -> Unit)? = null
    var onProfileDoubleTap: (() -> Unit)? = null
    var onLibraryDoubleTap: (() -> Unit)? = null
    /**
     * Kept in Compose state so that setting or clearing it adds or removes the strip's long-press
     * action on the next recomposition.
     */
    var onCustomizeLongPress: (() -> Unit)? by mutableStateOf(null)
    var beforeTabsReordered: (() -> Unit)? = null
    var afterTabsReordered: (() -> Unit)? = null
    var profileColor: Int? by mutableStateOf(null)
    var recycleCount: Int by mutableIntStateOf(0)
    var duplicateScanAnimating: Boolean by mutableStateOf(false)
    var organizerAnimating: Boolean by mutableStateOf(false)
    /**
     * The state object itself is handed to NavigationActivityIcon, while the delegate below lets
     * callers read and write a plain Float.
     */
    private val loadingProgressState = mutableFloatStateOf(0f)
    var loadingProgress: Float by loadingProgressState
    var loadingItemId: Int? by mutableStateOf(null)
    /**
     * This one state feeds both the duplicate tab and the auto-organize tab. Each of them shows it
     * only while its own animating flag is true.
     */
    private val duplicateScanProgressState = mutableFloatStateOf(0f)
    var duplicateScanProgress: Float by duplicateScanProgressState
    var duplicateHasUpdates: Boolean by mutableStateOf(false)
    /**
     * Item ids in display order. When drawing, ids the menu does not contain are dropped.
     */
    private var order by mutableStateOf<List<Int>>(emptyList())
    /**
     * The uptimeMillis of a pending first tap on the Library tab. Zero means no tap is pending.
     */
    private var libraryTapAt = 0L

    init {
        // Inflation runs before the callback is set, so building the menu does not route anything
        // through select.
        SupportMenuInflater(context).inflate(menuResource, menu)
        // Makes group 0 exclusive, so checking one item unchecks the rest and selectedItemId finds
        // at most one checked item.
        menuBuilder.setGroupCheckable(0, true, true)
        menuBuilder.setCallback(
            object : MenuBuilder.Callback {
                // Item invocations dispatched by the builder go through the same select path as
                // taps and are reported as handled.
                override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem) = true .also { select(item.itemId) }
                override fun onMenuModeChange(menu: MenuBuilder) = Unit
            },
        )
        // Uses the saved customized order, or else the menu's own item order read by index.
        order = if (useCustomizedOrder) {
            NavigationCustomization.initial(context).order
        } else {
            (0 until menuBuilder.size()).map { menuBuilder.getItem(it).itemId }
        }
        // A TextView that is never attached, used only to resolve the text appearance into a
        // color, size and typeface for the Compose text style.
        val style = TextView(context).apply {
            setTextAppearance(R.style.TextSizeBottomNavigationView)
        }
        val view = ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Read so that menu changes recompose the strip
                revision
                val scope = rememberCoroutineScope()
                // Keyed on the scope, so one ProfileShortcutTap lives per composition. Its two
                // callbacks read onProfileTap and onProfileDoubleTap when they fire, not when they
                // are created.
                val taps = remember(scope) {
                    ProfileShortcutTap(
                        scope = scope,
                        onSwitch = { onProfileTap?.invoke() },
                        onEdit = { onProfileDoubleTap?.invoke() },
                    )
                }
                // Cancels pending tap work when the composition leaves, so a queued profile
                // callback does not outlive the view.
                DisposableEffect(taps) {
                    onDispose { taps.cancel() }
                }
                // Example: with order [a, b, c], where b is hidden and c is not in the menu, the
                // strip gets a single entry, a.
                val items = order.mapNotNull(menuBuilder::findItem).filter(MenuItem::isVisible)
                val sync = items.any { it.itemId == R.id.deviceSyncFragment }
                // SyncActivity.active is collected only while the sync tab is visible. Otherwise
                // syncPhase stays null.
                val syncPhase = sync.takeIf { it }?.run {
                    syncNavigationActivityPhase(SyncActivity.active.collectAsState().value)
                }
                // Ids travel as strings and are parsed back with toInt in the callbacks. The
                // accessibility description falls back to the title.
                val content = items.map {
                    BottomNavigationEntry(
                        id = it.itemId.toString(),
                        label = it.title.toString(),
                        selected = it.isChecked,
                        enabled = it.isEnabled,
                        description = it.contentDescription?.toString() ?: it.title.toString(),
                    )
                }
                val active = Color(style.currentTextColor)
                val primary = Color(MaterialColors.getColor(this@GalleryBottomNavigationView, R.attr.colorPrimary))
                val surface = Color(MaterialColors.getColor(this@GalleryBottomNavigationView, R.attr.colorSurface))
                val selected = Color(MaterialColors.getColor(this@GalleryBottomNavigationView, R.attr.colorSurfaceVariant))
                val density = LocalDensity.current
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    if (this@GalleryBottomNavigationView.id == R.id.nav_view) {
                        SharedAndroidTheme(this@GalleryBottomNavigationView) {
                            GalleryBottomNavigationPreview()
                        }
                    }
                    // Remembered per view and action, so recompositions reuse the same lambda. It
                    // plays long-press haptics before running the action.
                    val customizeLongPress = onCustomizeLongPress
                        ?.let { action ->
                            remember(this@apply, action) {
                                { this@apply.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); action() }
                            }
                        }
                    BottomNavigationStrip(
                        entries = content,
                        onClick = { id ->
                            val key = id.toInt()
                            when (key) {
                                // Clears any pending Library tap and passes the tap to taps. This
                                // branch never calls select.
                                R.id.bottomProfiles -> {
                                    libraryTapAt = 0
                                    taps.tap()
                                }
                                // Example: a first tap at t=1000 stores 1000 and selects the tab.
                                // A second tap at t=1200, if 200 is below the double-tap timeout,
                                // resets the timer and fires onLibraryDoubleTap without selecting.
                                // The first tap of a double tap has therefore already selected the
                                // tab.
                                R.id.libraryFragment -> {
                                    taps.cancel()
                                    val now = SystemClock.uptimeMillis()
                                    if (libraryTapAt != 0L && now - libraryTapAt < ViewConfiguration.getDoubleTapTimeout()) {
                                        libraryTapAt = 0
                                        onLibraryDoubleTap?.invoke()
                                    } else {
                                        libraryTapAt = now
                                        select(key)
                                    }
                                }
                                else -> {
                                    // Any other tab cancels the pending profile tap and ends the
                                    // Library double-tap window.
                                    taps.cancel()
                                    libraryTapAt = 0
                                    select(key)
                                }
                            }
                        },
                        onCustomize = customizeLongPress,
                        icon = { item ->
                            val id = item.id.toInt()
                            val drawable = menuBuilder.findItem(id)?.icon
                            if (drawable != null) {
                                // Cached per drawable and revision. mutate keeps tint and state
                                // changes off other users of the same resource. Clearing the tint
                                // and forcing the enabled state draws the raw shape, which is
                                // rendered at 96 px square and scaled to navigationIconSize dp.
                                val bitmap = remember(drawable, revision) {
                                    drawable.mutate()
                                    DrawableCompat.setTintList(drawable, null)
                                    drawable.state = intArrayOf(android.R.attr.state_enabled)
                                    drawable.toBitmap(96, 96).asImageBitmap()
                                }
                                Image(
                                    bitmap = bitmap,
                                    contentDescription = null,
                                    modifier = Modifier.size(navigationIconSize.dp),
                                    colorFilter = if (id == R.id.bottomProfiles && profileColor == null) {
                                        null
                                    } else {
                                        val tint = when (id) {
                                            R.id.bottomProfiles -> Color(profileColor!!)
                                            // The recycle bin always uses this fixed color,
                                            // whatever the theme. All other icons use the text
                                            // appearance color.
                                            R.id.recycleBinNavItem -> Color(0xFFE53935)
                                            else -> active
                                        }
                                        ColorFilter.tint(tint)
                                    },
                                )
                            }
                        },
                        textStyle = TextStyle(
                            color = active,
                            fontSize = with(density) { style.textSize.toSp() },
                            fontFamily = FontFamily(style.typeface),
                        ),
                        background = surface.copy(alpha = surfaceAlpha),
                        selectedBackground = Color.Transparent,
                        height = navigationHeight.dp,
                    ) { item, icon ->
                        val id = item.id.toInt()
                        // Picks the activity source for each tab. The sync tab uses syncPhase,
                        // which is null when no sync tab is shown.
                        val activity = when (id) {
                            R.id.duplicateActivityFragment -> duplicateScanProgressState
                                .takeIf { duplicateScanAnimating }
                            R.id.autoOrganizeFragment -> duplicateScanProgressState
                                .takeIf { organizerAnimating }
                            R.id.deviceSyncFragment -> syncPhase
                            else -> null
                        }
                        // The loading state is passed only when the tab is both loadingItemId and
                        // currently selected.
                        val loading = loadingItemId
                            ?.takeIf { it == id && item.selected }
                            ?.let { loadingProgressState }
                        NavigationActivityIcon(
                            selected = item.selected,
                            activity = activity,
                            loading = loading,
                            indicator = id == R.id.recycleBinNavItem && recycleCount > 0 ||
                                id == R.id.duplicateActivityFragment && duplicateHasUpdates,
                            primary = primary,
                            indeterminate = selected,
                            difference = Color(ContextCompat.getColor(context, R.color.status_recycle_busy)),
                            icon = icon,
                        )
                    }
                }
            }
        }
        // Fills the width and takes the height the strip measures.
        addView(view, LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setOnItemSelectedListener(listener: (MenuItem) -> Boolean) {
        selectedListener = listener
    }

    fun setOnItemReselectedListener(listener: (MenuItem) -> Unit) {
        reselectedListener = listener
    }

    /**
     * Returns the first checked item's id, or 0 when none is checked. The setter goes through
     * select, so listeners fire, and unknown or disabled ids are ignored.
     */
    var selectedItemId: Int
        get() = (0 until menuBuilder.size())
            .map(menuBuilder::getItem)
            .firstOrNull { it.isChecked }
            ?.itemId
            ?: 0
        set(value) = select(value)

    /**
     * Unknown and disabled ids are ignored. A checked item with a reselect listener goes only to
     * that listener. Otherwise the selected listener may veto, and any result other than false
     * checks the tab.
     */
    private fun select(id: Int) {
        val item = menuBuilder.findItem(id) ?: return
        if (!item.isEnabled) return
        if (item.isChecked && reselectedListener != null) {
            reselectedListener?.invoke(item)
            return
        }
        if (selectedListener?.invoke(item) != false) {
            checkTab(id)
        }
    }

    /**
     * Checks the tab without calling any listener, and does nothing if the item is already
     * checked. Dispatch is paused so the group and item updates go out as one change at restart.
     * The finally block resumes dispatch even if a setter throws.
     */
    fun checkTab(id: Int) {
        val item = menuBuilder.findItem(id) ?: return
        if (item.isChecked) return
        menuBuilder.stopDispatchingItemsChanged()
        try {
            menuBuilder.setGroupCheckable(0, true, true)
            item.isCheckable = true
            item.isChecked = true
        } finally {
            menuBuilder.startDispatchingItemsChanged()
        }
    }

    /**
     * Does nothing when customized order is off or the saved order equals the current one.
     * Otherwise it calls beforeTabsReordered, assigns the new order and then calls
     * afterTabsReordered.
     */
    fun restoreTabOrder() {
        if (!useCustomizedOrder) return
        val next = NavigationCustomization.initial(context).order
        if (order == next) return
        beforeTabsReordered?.invoke()
        order = next
        afterTabsReordered?.invoke()
    }
}

/** The running operations' progress strip, shown above the main screen's bottom bar. */
@Composable
private fun GalleryBottomNavigationPreview() = ComposableSingletonsGalleryBottomNavigationViewKt.progressRow()
