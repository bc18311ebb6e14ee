/*
 * Supplies the Compose screen for viewer chrome settings, with separate values for photos and
 * other media depending on the photo flag. It reads the enabled flag and the hide delay from
 * PlaybackControlsPrefs and passes them, together with callbacks, to
 * ViewerChromePreferencesContent. The values are plain reads rather than Compose state. Because of
 * that, each callback first writes the preference and then calls refresh, so the caller can
 * trigger the recomposition that shows the new value. Text styles are copied from platform views
 * that are never shown, and colors are resolved from theme attributes against the menu's column
 * view.
 */
package app.iso.gk.ui.offcanvas

import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import app.iso.gk.R
import app.iso.gk.utils.PlaybackControlsPrefs
import app.obvoto.shared.screens.ViewerChromePreferencesContent
import com.google.android.material.color.MaterialColors
import com.google.android.material.switchmaterial.SwitchMaterial

object SharedViewerChromePreferences {
    @Composable
    fun Content(menu: GroupedMenuUi, photo: Boolean, refresh: () -> Unit) {
        val context = menu.context
        // These three views are never attached to a layout. They exist only as sources for text
        // styles and are kept for as long as the context stays the same.
        val toggle = remember(context) { SwitchMaterial(context) }
        val action = remember(context) { TextView(context).apply { textSize = 16f } }
        val meta = remember(context) { TextView(context).apply { textSize = 12f } }
        val density = LocalDensity.current
        // These plain reads do not notify Compose, so a changed preference appears on screen only
        // after refresh causes recomposition.
        val enabled = PlaybackControlsPrefs.enabled(context, photo)
        val delay = PlaybackControlsPrefs.delaySeconds(context, photo)
        // Keying remember on context, photo and refresh means the lambda is rebuilt whenever any
        // of them changes, so a stale photo flag or refresh callback is never used.
        val setEnabled = remember(context, photo, refresh) {
            {
                value: Boolean ->
                PlaybackControlsPrefs.setEnabled(context, value, photo)
                refresh()
            }
        }
        val setDelay = remember(context, photo, refresh) {
            {
                value: Int ->
                PlaybackControlsPrefs.setDelaySeconds(context, value, photo)
                refresh()
            }
        }
        // The delay is read again when the dialog opens, not taken from the value captured above.
        // The chosen index is mapped back through DELAYS_SECONDS. If the stored delay is missing
        // from that list, indexOf returns -1.
        val chooseDelay = remember(context, photo, refresh) {
            {
                SharedChoiceDialog.show(
                    context,
                    "Hide after",
                    PlaybackControlsPrefs.DELAYS_SECONDS.map { "$it seconds" },
                    PlaybackControlsPrefs.DELAYS_SECONDS.indexOf(PlaybackControlsPrefs.delaySeconds(context, photo))
                ) { setDelay(PlaybackControlsPrefs.DELAYS_SECONDS[it]) }
            }
        }
        ViewerChromePreferencesContent(
            enabled = enabled,
            seconds = delay,
            onEnabled = setEnabled,
            onDelay = setDelay,
            onOpenDelay = chooseDelay,
            style = toggle.toTextStyle(density),
            actionStyle = action.toTextStyle(density),
            detailStyle = meta.toTextStyle(density).copy(color = menu.color(android.R.attr.textColorSecondary)),
            active = menu.color(R.attr.colorPrimary),
            onActive = menu.color(R.attr.colorOnPrimary),
            inactive = menu.color(R.attr.colorSurfaceVariant),
            onInactive = menu.color(R.attr.colorOnSurfaceVariant),
            outline = menu.color(R.attr.colorOutline),
            divider = menu.color(android.R.attr.textColorSecondary).copy(alpha = 0.12f)
        )
    }

    /**
     * Resolves the attribute against the theme of the menu's column view, the same view that the
     * slider colors in this package are taken from.
     */
    private fun GroupedMenuUi.color(attr: Int) = Color(MaterialColors.getColor(column, attr))

    // Mirrors the look of a platform text view in a Compose text style.
    private fun TextView.toTextStyle(density: Density) = TextStyle(
        color = Color(currentTextColor),
        fontSize = with(density) { textSize.toSp() },
        fontFamily = FontFamily(typeface)
    )
}
