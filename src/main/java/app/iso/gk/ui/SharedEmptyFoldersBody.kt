/*
 * Holds the empty-folder screen state in a Compose MutableState and draws it through the shared
 * EmptyFoldersContent screen. The owner calls render with each new model state, and because
 * RenderContent reads that state, the composition redraws. Theme colors and a TextView's text
 * style come from the host activity and are turned into an EmptyFoldersStyle. The constructor's
 * callbacks are passed straight through to the shared content.
 */
package app.iso.gk.ui

import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import com.google.android.material.color.MaterialColors
import app.iso.gk.R
import app.iso.gk.utils.EmptyFolderScan
import app.obvoto.shared.controls.SecondaryActionColors
import app.obvoto.shared.controls.secondaryActionColors
import app.obvoto.shared.screens.EmptyFolderSelection
import app.obvoto.shared.screens.EmptyFoldersContent
import app.obvoto.shared.screens.EmptyFoldersContentState
import app.obvoto.shared.screens.EmptyFoldersStyle

class SharedEmptyFoldersBody(
    private val host: EmptyFoldersActivity,
    initial: EmptyFoldersModel.State,
    private val onAdd: () -> Unit,
    private val onSystem: () -> Unit,
    private val onRemove: (String) -> Unit,
    private val onMarkers: (Boolean) -> Unit,
    private val onRun: (Boolean) -> Unit,
    private val onStop: () -> Unit,
    private val onHistory: () -> Unit
) {
    /**
     * render writes this value. RenderContent reads it, which is what makes the composable update
     * when a new state arrives.
     */
    private val state: MutableState<EmptyFoldersModel.State> = mutableStateOf(initial)

    /** Reference view whose text color, size and typeface style the content text. */
    val reference = TextView(host)

    /**
     * Colors are resolved once, from the host theme, when the object is built. MaterialColors
     * falls back to 0, a fully transparent color, when an attribute does not resolve.
     */
    val primary = color(R.attr.colorPrimary)
    val onPrimary = color(R.attr.colorOnPrimary)
    val surface = color(R.attr.colorSurface)
    val secondary: SecondaryActionColors = secondaryActionColors(surface)
    val outline = color(R.attr.colorOutline)

    fun render(value: EmptyFoldersModel.State) { state.value = value }
    fun color(attr: Int) = Color(MaterialColors.getColor(host, attr, 0))

    @Composable
    fun RenderContent(modifier: Modifier = Modifier) {
        val s = state.value; val density = LocalDensity.current
        val folders: List<EmptyFolderScan.Candidate> = s.plan?.folders.orEmpty()
        // The preview holds at most 100 paths, each shown relative to the plan root. For example,
        // with 130 folders it shows 100 and remaining is 30. With 40 folders, remaining is clamped
        // to 0. The map lambda runs once per folder, and folders is empty when plan is null, so
        // the !! is only reached when a plan is present.
        val preview = folders.take(100).map { it.path.removePrefix(s.plan!!.root + "/") }
        // The text size is converted from pixels to sp using the current density. onRun is passed
        // twice, as false and then as true, to fill two separate action slots.
        EmptyFoldersContent(EmptyFoldersContentState(
            folders = s.paths.map { EmptyFolderSelection(it, it) },
            enabled = s.enabled, markers = s.markers, busy = s.busy, status = s.status,
            canRecycle = folders.isNotEmpty(), preview = preview,
            remaining = (folders.size - 100).coerceAtLeast(0)
        ), EmptyFoldersStyle(TextStyle(Color(reference.currentTextColor),
            with(density) { reference.textSize.toSp() }, fontFamily = FontFamily(reference.typeface)),
            secondary.container, secondary.content, primary, onPrimary, surface, outline),
            onAdd, onRemove, onMarkers, { onRun(false) }, { onRun(true) }, onStop, modifier,
            onHistory = onHistory, onSystemAdd = onSystem)
    }
}
