/*
 * Renders a Compose bottom navigation strip for a FragmentActivity and routes taps on its tabs.
 * Tab titles and icons come from a menu resource, and the tab order and visible set come from a
 * saved arrangement. Content lays an invisible Android View under the strip, and Strip does the
 * rest. While its view is attached, Strip listens to the "Settings" preferences and increments a
 * revision counter on each change, which re-reads the arrangement and the active profile. A tap
 * goes to a caller-supplied action if there is one, then to ToolNavigation.open, and last to
 * MainActivity with the tab id as an extra.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.FragmentActivity
import app.iso.gk.R
import app.iso.gk.sync.SyncActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.offcanvas.BottomBarOrganizationSheet
import app.iso.gk.ui.offcanvas.ProfilesSheet
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.obvoto.shared.controls.BottomNavigationEntry
import app.obvoto.shared.controls.BottomNavigationStrip
import app.obvoto.shared.controls.NavigationActivityIcon
import app.obvoto.shared.controls.ProfileShortcutTap
import app.obvoto.shared.controls.syncNavigationActivityPhase
import com.google.android.material.color.MaterialColors

object ToolBottomNavigation {
    /**
     * Tag put on the placeholder view when the caller passes no viewTag.
     */
    private const val DEFAULT_TAG = "obvoto.bottom.toolbar"

    @Composable
    fun Content(
        host: FragmentActivity,
        current: Int,
        shownTabs: Set<Int>? = null,
        settingsAction: (() -> Unit)? = null,
        destinationAction: ((Int) -> Unit)? = null,
        viewTag: String = DEFAULT_TAG,
        beforeNavigate: (() -> Unit) -> Unit = { action -> action() }
    ) {
        Box(Modifier.fillMaxWidth()) {
            // The placeholder uses matchParentSize, so it takes the Column's size without setting
            // it, and it carries a fixed id and tag that locate the bar's area in the view
            // hierarchy. It is hidden from accessibility, and update reapplies the tag when
            // viewTag changes between recompositions.
            AndroidView(
                factory = { context ->
                    View(context).apply {
                        id = R.id.tool_bottom_navigation
                        tag = viewTag
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }
                },
                modifier = Modifier.matchParentSize(),
                update = { view -> view.tag = viewTag }
            )
            Column {
                SharedAndroidTheme(LocalView.current) {}
                Strip(host, current, shownTabs, settingsAction, destinationAction, beforeNavigate)
            }
        }
    }

    @Composable
    private fun Strip(
        host: FragmentActivity,
        current: Int,
        shownTabs: Set<Int>?,
        settingsAction: (() -> Unit)?,
        destinationAction: ((Int) -> Unit)?,
        beforeNavigate: (() -> Unit) -> Unit
    ) {
        val view = LocalView.current
        // The PopupMenu only serves as a Menu to inflate bottom_nav_menu into, so tab titles and
        // icons can be looked up by item id; it is rebuilt when host or view changes.
        val menu = remember(host, view) {
            PopupMenu(host, view).menu.also { host.menuInflater.inflate(R.menu.bottom_nav_menu, it) }
        }
        // This off-screen TextView is never shown: its text color, text size and typeface are read
        // further down, so the strip follows TextSizeBottomNavigationView.
        val reference = remember(host) {
            TextView(host).apply { setTextAppearance(R.style.TextSizeBottomNavigationView) }
        }
        // The profile tap handler below outlives recompositions, so it reads beforeNavigate
        // through this state to always call the latest lambda.
        val currentBeforeNavigate by rememberUpdatedState(beforeNavigate)
        // Key for the arrangement and profile remembers below; each increment makes them read
        // again from storage.
        var revision by remember { mutableIntStateOf(0) }
        DisposableEffect(host, view) {
            val preferences = host.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            // The listener posts to the view's queue and increments only if the view is still
            // attached, so a change that arrives after detach does not recompose.
            val changed = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
                view.post { if (view.isAttachedToWindow) revision++ }
            }
            val attach = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(changedView: View) {
                    preferences.registerOnSharedPreferenceChangeListener(changed)
                    revision++
                }

                override fun onViewDetachedFromWindow(changedView: View) {
                    preferences.unregisterOnSharedPreferenceChangeListener(changed)
                }
            }
            view.addOnAttachStateChangeListener(attach)
            // If the view is already attached when the effect starts, no attach callback will
            // come, so the registration and first increment are done here directly.
            if (view.isAttachedToWindow) attach.onViewAttachedToWindow(view)
            // Unregisters here as well because disposal can happen while the view is still
            // attached, when no detach callback has run.
            onDispose {
                view.removeOnAttachStateChangeListener(attach)
                preferences.unregisterOnSharedPreferenceChangeListener(changed)
            }
        }
        val arrangement = remember(host, revision) { NavigationCustomization.initial(host) }
        val profile = remember(host, revision) { GalleryProfiles.active(host) }
        val scope = rememberCoroutineScope()
        // The first callback activates the profile after the active one, wrapped in
        // beforeNavigate; the second opens settings for the active profile, matching the tap and
        // double-tap wording in the profile description.
        val profileTap = remember(host, scope) {
            ProfileShortcutTap(
                scope,
                { currentBeforeNavigate { ProfilesSheet.activate(host, GalleryProfiles.next(host).id) } },
                { ProfilesSheet.showSettings(host, GalleryProfiles.active(host).id) }
            )
        }
        // Cancels the tap handler when it is replaced or leaves composition.
        DisposableEffect(profileTap) { onDispose { profileTap.cancel() } }

        val tint = Color(reference.currentTextColor)
        val surface = Color(MaterialColors.getColor(view, R.attr.colorSurface))
        val selected = Color(MaterialColors.getColor(view, R.attr.colorSurfaceVariant))
        // shownTabs, when given, replaces the saved visible set, but order always comes from
        // arrangement.order, and ids missing from it are dropped; for example, order [A, B, C]
        // with shownTabs {C, A, D} yields [A, C].
        val entries = arrangement.order.filter {
            (shownTabs ?: arrangement.shown).contains(it)
        }.map { id ->
            val title = menu.findItem(id).title.toString()
            BottomNavigationEntry(
                id = id.toString(),
                label = title,
                selected = id == current,
                description = when {
                    // The settings tab reads "More options" only when a caller action replaces the
                    // built-in settings sheet.
                    id == R.id.bottomProfiles ->
                        "Profile: ${profile.name}. Tap to switch profiles; double tap to edit this profile."
                    id == R.id.bottomSettings && settingsAction != null -> "More options"
                    else -> title
                }
            )
        }
        // Entry key of the sync tab, which shows the sync activity indicator
        val syncTabId = R.id.deviceSyncFragment.toString()
        // Sync activity is collected only while the sync tab is among the entries; otherwise the
        // indicator gets no phase.
        val syncPhase: State<Float>? = if (entries.any { it.id == syncTabId }) {
            syncNavigationActivityPhase(SyncActivity.active.collectAsState().value)
        } else {
            null
        }

        BottomNavigationStrip(
            entries = entries,
            onClick = { identifier ->
                val id = identifier.toInt()
                if (id == R.id.bottomProfiles) {
                    // Profile taps go to the tap handler, and a tap on any other tab cancels one
                    // still pending.
                    profileTap.tap()
                } else {
                    profileTap.cancel()
                    // Order of precedence: a custom settings action, then destinationAction for
                    // every other id (the current tab included), and only then the built-in
                    // handling, which ignores taps on the current tab.
                    if (id == R.id.bottomSettings && settingsAction != null) {
                        settingsAction()
                    } else if (destinationAction != null) {
                        currentBeforeNavigate { destinationAction(id) }
                    } else if (id != current && id != R.id.bottomProfiles) {
                        // The sheet is shown only when the fragment state is not yet saved and no
                        // sheet with this tag exists, which avoids showing after the state is
                        // saved and avoids stacking duplicates.
                        if (id == R.id.bottomSettings) {
                            val manager = host.supportFragmentManager
                            if (!manager.isStateSaved &&
                                manager.findFragmentByTag("tool-main-settings") == null
                            ) {
                                SettingsOffCanvas().show(manager, "tool-main-settings")
                            }
                        } else currentBeforeNavigate {
                            // When ToolNavigation.open returns false, MainActivity is started with
                            // CLEAR_TOP and SINGLE_TOP, so an existing instance is brought forward
                            // and receives the tab id in "music.navigate.tab".
                            if (!ToolNavigation.open(host, id)) {
                                host.startActivity(
                                    Intent(host, MainActivity::class.java)
                                        .putExtra("music.navigate.tab", id)
                                        .addFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        )
                                )
                            }
                        }
                    }
                }
            },
            onCustomize = {
                val manager = host.supportFragmentManager
                if (!manager.isStateSaved &&
                    manager.findFragmentByTag("tool-bottom-customization") == null
                ) {
                    // Same guards as the settings sheet: no show after the state is saved, and no
                    // second copy under this tag.
                    BottomBarOrganizationSheet().show(manager, "tool-bottom-customization")
                }
            },
            icon = { entry ->
                val id = entry.id.toInt()
                val icon = remember(id, profile.avatar, menu) {
                    // The profile tab draws the active profile's avatar instead of its menu icon,
                    // remembered per avatar so switching profiles swaps the image.
                    if (id == R.id.bottomProfiles)
                        AppCompatResources.getDrawable(
                            host,
                            ProfileAvatars.drawable(profile.avatar)
                        )
                    else menu.findItem(id).icon
                }
                icon?.let { drawable ->
                    val bitmap = remember(drawable) {
                        // mutate keeps the state and tint changes off the drawable's shared
                        // resource state. The tint list is cleared so color comes only from the
                        // ColorFilter, and the drawable is rasterized at 96×96 px for a 24dp slot.
                        drawable.mutate()
                        DrawableCompat.setTintList(drawable, null)
                        drawable.setState(intArrayOf(android.R.attr.state_enabled))
                        drawable.toBitmap(96, 96).asImageBitmap()
                    }
                    // The "app" avatar keeps its own colors. Other avatars are tinted with the
                    // profile color, or with colorPrimary when it is null. Every other tab uses
                    // the reference text color.
                    val sourceColor = if (id == R.id.bottomProfiles) {
                        if (profile.avatar == "app") {
                            null
                        } else {
                            Color(
                                profile.color
                                    ?: MaterialColors.getColor(view, R.attr.colorPrimary)
                            )
                        }
                    } else {
                        Color(reference.currentTextColor)
                    }
                    val colorFilter = sourceColor?.let { tinted -> ColorFilter.tint(tinted) }
                    // No content description here because each entry already carries its label and
                    // description.
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        colorFilter = colorFilter
                    )
                }
            },
            textStyle = TextStyle(
                color = Color(reference.currentTextColor),
                fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
                fontFamily = FontFamily(reference.typeface)
            ),
            background = surface,
            selectedBackground = Color.Transparent,
            indicator = { entry, content ->
                NavigationActivityIcon(
                    entry.selected,
                    if (entry.id == syncTabId) syncPhase else null,
                    null,
                    false,
                    tint,
                    selected,
                    tint,
                    content
                )
            }
        )
    }
}
