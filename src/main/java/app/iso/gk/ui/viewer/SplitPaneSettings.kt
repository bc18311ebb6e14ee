/*
 * Stores split-pane settings in the "Settings" shared preferences and provides a bottom sheet for
 * editing them. The settings are a column count for each pane side, a stacked flag, and which tabs
 * each pane shows. Column counts use separate keys on a cover display, one per orientation, and
 * are clamped to the albums display maximum when read or written. The browse helpers find a view's
 * pane side from its ancestors, then use either these pane keys or the per-target span counts. The
 * sheet rebuilds its Compose state whenever a revision counter changes; the form's own edits bump
 * it, and so does any change to a key under PREFIX while the sheet is attached.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.SharedPreferences
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.iso.gk.ui.offcanvas.SharedProCard
import app.iso.gk.utils.CompactChoiceStyle
import app.iso.gk.utils.FoldCoverColumns
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.WindowLayoutUtil
import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.gestures.GalleryColumnDefaults
import app.obvoto.shared.screens.SplitPanePreferencesColors
import app.obvoto.shared.screens.SplitPanePreferencesContent
import app.obvoto.shared.screens.SplitPanePreferencesState
import app.obvoto.shared.screens.splitPaneDestinations

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/** Shared split-pane column persistence plus its settings sheet. */
object SplitPaneSettings {
    /**
     * Every key written here starts with this prefix, and the sheet's preference listener only
     * reacts to keys that start with it.
     */
    const val PREFIX = "viewer.split."

    fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("Settings", Context.MODE_PRIVATE)

    /**
     * Produces keys such as "viewer.split.left.columns". On a cover display it adds an orientation
     * suffix, so side "left" in landscape gives "viewer.split.left.columns.cover.landscape". Off
     * the cover it is the same as the fallback key read in columns.
     */
    private fun paneKey(c: Context, side: String): String = buildString {
        append(PREFIX).append(side).append(".columns")
        if (FoldCoverColumns.isCover(c)) {
            val landscape = WindowLayoutUtil.shouldUseLandscapeColumns(c)
            append(if (landscape) ".cover.landscape" else ".cover.portrait")
        }
    }
    /**
     * Upper clamp bound for pane columns. It is always computed for the ALBUMS target with 8
     * passed in, whatever the pane shows.
     */
    private fun paneMaximum(c: Context): Int =
        GridColumnTransition.displayMaximum(SettingsSortTarget.ALBUMS, c, 8)
    /**
     * Reads the current key first, then the plain side key, then 0, and clamps the result. For
     * example, a stored 12 with a maximum of 8 reads back as 8.
     */
    fun columns(c: Context, side: String): Int {
        val p = prefs(c)
        return p.getInt(paneKey(c, side), p.getInt(PREFIX + side + ".columns", 0)).coerceIn(0, paneMaximum(c))
    }
    /**
     * Writes only the current key, which is the cover-specific one on a cover, clamped the same
     * way. The plain side key is left untouched.
     */
    fun columns(c: Context, side: String, value: Int) = prefs(c).edit()
        .putInt(paneKey(c, side), value.coerceIn(0, paneMaximum(c))).apply()
    /**
     * Returns null when the target has no wide media columns, and also when the view sits outside
     * both browser hosts.
     */
    fun browseSide(view: View, target: SettingsSortTarget): String? =
        if (GridColumnTransition.hasWideMediaColumns(target)) side(view) else null
    fun browseColumns(view: View, target: SettingsSortTarget, landscape: Boolean): Int {
        // Pane columns go through GalleryColumnDefaults.splitPane before they are returned. The
        // landscape flag is ignored on this path.
        browseSide(view, target)?.let { return GalleryColumnDefaults.splitPane(columns(view.context, it)) }
        return if (landscape) {
            SettingsSharedPrefs.getLandscapeSpanCount(target, view.context)
        } else {
            SettingsSharedPrefs.getPortraitSpanCount(target, view.context)
        }
    }
    fun saveBrowseColumns(
        view: View,
        target: SettingsSortTarget,
        landscape: Boolean,
        value: Int,
    ) {
        // The columns setter returns Unit, so let always yields a non-null result here. The
        // span-count branch after ?: therefore runs only when browseSide is null.
        browseSide(view, target)?.let { columns(view.context, it, value) }
            ?: if (landscape) {
                SettingsSharedPrefs.setLandscapeSpanCount(target, value, view.context)
            } else {
                SettingsSharedPrefs.setPortraitSpanCount(target, value, view.context)
            }
    }
    /**
     * A single flag shared by both panes, defaulting to false.
     */
    fun stacked(c: Context): Boolean = prefs(c).getBoolean(PREFIX + "stacked", false)
    fun stacked(c: Context, value: Boolean) = prefs(c).edit().putBoolean(PREFIX + "stacked", value).apply()

    /** Walks up the view hierarchy to find which browser host contains the view. */
    fun side(view: View): String? {
        // Checks the view itself first, so the nearest enclosing host wins. The loop ends with
        // null once a parent is not a View.
        var current: View? = view
        while (current != null) {
            when (current.id) {
                R.id.viewerBrowserHost -> return "right"
                R.id.viewerLeftBrowserHost -> return "left"
            }
            current = current.parent as? View
        }
        return null
    }
    /**
     * Insertion order is kept. Each label becomes a key such as "viewer.split.left.showAlbums".
     * The sheet builds the same key pattern from splitPaneDestinations, so both must use the same
     * label strings for a toggle to take effect.
     */
    private val destinations = linkedMapOf(
        R.id.favoritesFragment to "Favorites", R.id.albumsFragment to "Albums",
        R.id.musicAlbumsFragment to "Music", R.id.filesFragment to "Files",
    )

    /**
     * Menu items that are missing are skipped. Tabs with no stored value stay visible.
     */
    fun applyTabs(c: Context, side: String, menu: Menu) =
        destinations.forEach { (id, label) ->
            menu.findItem(id)?.isVisible = prefs(c).getBoolean(PREFIX + side + ".show" + label, true)
        }

    /**
     * Resolves the theme attribute against the context of menu.column, so the colors follow the
     * sheet's theme.
     */
    private fun colorAttr(menu: GroupedMenuUi, attr: Int): Color =
        Color(MaterialColors.getColor(menu.column, attr))
    /**
     * Copies color, size (converted from pixels to sp through density) and typeface from a view,
     * so the Compose text matches the view-styled text.
     */
    private fun textStyle(density: Density, reference: TextView): TextStyle = TextStyle(
        color = Color(reference.currentTextColor), fontSize = with(density) { reference.textSize.toSp() },
        fontFamily = FontFamily(reference.typeface),
    )
    fun show(activity: FragmentActivity) {
        val sheet = BottomSheetDialog(activity)
        // Dismisses the sheet if the activity is destroyed while the sheet is open. The dismiss
        // listener then removes the observer, so the activity lifecycle stops holding the sheet.
        val ownerObserver = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = sheet.dismiss()
        }
        activity.lifecycle.addObserver(ownerObserver)
        sheet.setOnDismissListener { activity.lifecycle.removeObserver(ownerObserver) }
        val menu = GroupedMenuUi(activity)
        val prefs = prefs(activity)
        // Serves as a remember key. Incrementing it forces the preferences to be read again.
        val revision = mutableIntStateOf(0)
        // These views and the ones below are only used for their themed text and color values
        // inside this method.
        val body = TextView(activity).apply { textSize = 12f }
        val title = TextView(activity).apply { textSize = 16f }
        val headerTitle = TextView(activity).apply { textSize = 22f }
        val choice = MaterialButton(activity, null, R.attr.materialButtonOutlinedStyle).apply {
            CompactChoiceStyle.button(this)
        }
        val step = menu.shortcutButton("+") {}
        // Used to read the checked-state colors. Without a background tint list, the selected
        // color falls back to 0.
        val enabledChecked = intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked)
        val chrome = SplitPanePreferencesColors(
            active = colorAttr(menu, app.iso.gk.R.attr.colorPrimary),
            onActive = colorAttr(menu, app.iso.gk.R.attr.colorOnPrimary),
            inactive = colorAttr(menu, app.iso.gk.R.attr.colorSurfaceVariant),
            onInactive = colorAttr(menu, app.iso.gk.R.attr.colorOnSurfaceVariant),
            outline = colorAttr(menu, app.iso.gk.R.attr.colorOutline),
            selected = Color(
                choice.backgroundTintList?.getColorForState(enabledChecked, 0) ?: 0,
            ),
            onSelected = Color(choice.textColors.getColorForState(enabledChecked, choice.currentTextColor)),
            button = Color(
                step.backgroundTintList?.defaultColor ?: 0,
            ),
            onButton = Color(step.currentTextColor),
        )
        val content = ComposeView(activity).apply {
            tag = "shared.split.pane.preferences"
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                // The side is not persisted, so the sheet always opens on the left pane.
                var side by remember {
                    mutableStateOf("left")
                }
                val density = LocalDensity.current
                // Rebuilt when the side or the revision changes, reading straight from
                // preferences. Callbacks therefore only need to write a value and bump the
                // revision.
                val state = remember(side, revision.intValue) {
                    SplitPanePreferencesState(
                        side = side,
                        stacked = stacked(activity),
                        columns = columns(activity, side),
                        visible = splitPaneDestinations
                            .filter { prefs.getBoolean(PREFIX + side + ".show" + it, true) }
                            .toSet(),
                        maximumColumns = paneMaximum(activity),
                    )
                }
                // Side changes need no revision bump, because side is itself a key of the
                // remembered state.
                SplitPanePreferencesContent(
                    state = state,
                    onSide = { side = it },
                    onStacked = { stacked(activity, it); revision.intValue++ },
                    onColumns = { columns(activity, side, it); revision.intValue++ },
                    onVisible = { label, selected ->
                        prefs.edit()
                            .putBoolean(PREFIX + side + ".show" + label, selected)
                            .apply()
                        revision.intValue++
                    },
                    titleStyle = textStyle(density, title),
                    detailStyle = textStyle(density, body).copy(
                        color = colorAttr(menu, android.R.attr.textColorSecondary),
                    ),
                    choiceStyle = textStyle(density, choice),
                    stepperStyle = textStyle(density, step),
                    colors = chrome,
                    layoutDescription = "Phones use split view in landscape. Tablets support either orientation.",
                    controlsDescription = "Each pane’s Settings button opens its photo or video " +
                        "controls while viewing media.",
                    header = {
                        SharedProCard.Content(activity) {
                            ProSheet.showOnce(activity.supportFragmentManager)
                        }
                        ScreenHeader(
                            "Split Pane settings",
                            textStyle(density, headerTitle),
                        ) {
                            // Dismissing here also runs the dismiss listener, which unregisters
                            // the lifecycle observer.
                            HeaderAction(
                                "Close", sheet::dismiss,
                            ) {
                                Icon(
                                    painter = painterResource(
                                        R.drawable.ic_close,
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = Color(headerTitle.currentTextColor),
                                )
                            }
                        }
                    },
                )
            }
        }
        // This listener is called for any key in the "Settings" file, and only keys under PREFIX
        // pass the check. Edits made by the sheet also arrive here, so one change can bump the
        // revision twice; that only rebuilds identical state.
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key?.startsWith(PREFIX) == true) {
                // Posting moves the bump onto the view's thread after the current change. The
                // attachment check skips the bump if the sheet has been detached by then.
                content.post {
                    if (content.isAttachedToWindow) revision.intValue++
                }
            }
        }
        // Listening is tied to window attachment. On attach, the bump picks up any changes made
        // while the view was detached.
        content.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                prefs.registerOnSharedPreferenceChangeListener(listener)
                revision.intValue++
            }

            override fun onViewDetachedFromWindow(v: View) {
                prefs.unregisterOnSharedPreferenceChangeListener(listener)
            }
        })
        // The content takes the full width of the menu column and sizes its height to its
        // contents.
        menu.column.addView(content, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        // Called only after the content is in place, so the sheet opens with the form already
        // built.
        menu.showExpanded(sheet)
    }
}
