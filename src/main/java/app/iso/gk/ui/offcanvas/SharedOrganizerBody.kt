/*
 * Bridges a View-based screen to the shared Compose organizer UI. Rule cards and allowance text
 * are held as Compose state, filled by update and drawn through OrganizerBody inside a
 * MaterialTheme whose colors come from the Context's theme attributes. Text styles are copied from
 * detached TextView, MaterialButton and MaterialSwitch instances, so Compose text follows the View
 * theme. Rule and access actions go to the constructor callbacks. Only the schedule change is
 * handled here: it writes to AutoOrganizeSchedule and bumps a counter to recompose.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import app.iso.gk.R
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.utils.AutoOrganizeSchedule
import app.iso.gk.utils.FileAccessPrompt
import app.obvoto.shared.screens.OrganizerAccessPanel
import app.obvoto.shared.screens.OrganizerActions
import app.obvoto.shared.screens.OrganizerBody
import app.obvoto.shared.screens.OrganizerRuleCardState
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.materialswitch.MaterialSwitch

class SharedOrganizerBody(
    private val c: Context,
    private val onAdd: () -> Unit,
    private val onPro: () -> Unit,
    private val onEnabled: (String, Boolean) -> Unit,
    private val onEdit: (String) -> Unit,
    private val onRemove: (String) -> Unit,
    private val onRun: (String) -> Unit,
    private val onNotifications: () -> Unit,
    private val onFolders: () -> Unit,
    private val onGrant: () -> Unit,
) {
    /**
     * rules and allowance are snapshot state, so writes from update recompose RenderContent.
     * scheduleRevision is only read and incremented. The three views are never attached; they only
     * supply themed text color, size and typeface.
     */
    private var rules by mutableStateOf(emptyList<OrganizerRuleCardState>()); private var allowance by mutableStateOf(""); private var scheduleRevision by mutableIntStateOf(0); val reference = TextView(c); val button = MaterialButton(c); val toggle = MaterialSwitch(c)
    /**
     * Colors are resolved once, at construction, from the Context's theme.
     */
    val primary = color(R.attr.colorPrimary); val scheme = lightColorScheme(primary = primary, onPrimary = color(R.attr.colorOnPrimary), surfaceContainer = color(R.attr.colorSurfaceContainer), surfaceVariant = color(R.attr.colorSurfaceVariant), onSurfaceVariant = color(R.attr.colorOnSurfaceVariant), outline = color(R.attr.colorOutline))

    /**
     * Replaces the whole list and the allowance text; nothing is merged with earlier values.
     */
    fun update(next: List<OrganizerRuleCardState>, limit: String) { rules = next; allowance = limit }
    /**
     * An attribute that does not resolve falls back to 0, which becomes a fully transparent Color.
     */
    fun color(attr: Int) = Color(MaterialColors.getColor(c, attr, 0))
    // Reading scheduleRevision makes a changed schedule recompose the content.
    @Composable fun RenderContent(modifier: Modifier = Modifier) { scheduleRevision; val d = LocalDensity.current; MaterialTheme(colorScheme = scheme) {
        // Rule callbacks pass straight through. In the schedule callback, 0 (off) is saved without
        // a prompt. Any other value first needs FileAccessPrompt.requireAccess. On success the
        // minutes are stored, scheduleRevision is bumped so minutes is read again, and it returns
        // true. Otherwise it returns false and nothing is stored: choosing 60 without access
        // leaves the old schedule in place.
        OrganizerBody(
            rules = rules, onEnabled = onEnabled, onEdit = onEdit, onRemove = onRemove, onRun = onRun,
            actionContent = {
                val minutes = AutoOrganizeSchedule.minutes(c)
                OrganizerActions(minutes, ReleaseCapabilities.automaticOrganizerAllowed, onAdd, onPro, { value: Int -> if (value == 0 || FileAccessPrompt.requireAccess(c, "enabling automatic checks")) { AutoOrganizeSchedule.setMinutes(c, value); scheduleRevision += 1; true } else false },
                    { Icon(painterResource(R.drawable.ic_plus), null, tint = primary) }, { Icon(painterResource(R.drawable.ic_auto_organize), null, tint = primary) },
                    textStyle = d.style(button).copy(color = primary))
            },
            accessContent = {
                OrganizerAccessPanel(allowance, "Free: manual runs with 1 source/destination pairing. Pro: automatic checks, schedules, and unlimited pairings. Android may delay background checks to save battery.", onNotifications, onFolders,
                    { Icon(painterResource(R.drawable.ic_info), null, tint = primary) }, { Icon(painterResource(R.drawable.ic_files_classic_folder), null, tint = primary) },
                    onGrant = onGrant,
                    grantIcon = { Icon(painterResource(R.drawable.ic_system_file_picker), null, tint = primary) }, textStyle = d.style(reference), buttonStyle = d.style(button))
            },
            modifier = modifier.fillMaxSize(), captionStyle = d.style(reference), toggleStyle = d.style(toggle), cardShell = { content -> content() })
    } }
    /**
     * textSize is in pixels, and toSp divides by density and font scale. For example, 42px at
     * density 3 and font scale 1 gives 14sp. currentTextColor is read at call time, so later
     * state-driven color changes on the view are not followed.
     */
    private fun Density.style(view: TextView) = TextStyle(Color(view.currentTextColor), view.textSize.toSp(), fontFamily = FontFamily(view.typeface))
}
