/*
 * Shows a bottom sheet of music player actions by building a GroupedMenuUi menu (pro card plus
 * navigation actions), detaching its column and hosting it inside a Compose
 * MusicPlayerSettingsLayout. Action callbacks close the sheet and pass the action's label to a
 * Host found on the parent fragment or the activity. The playback section reads the player from
 * ViewerMusicBridge and is rebuilt whenever the revision counter is bumped, which happens on each
 * resume and from the playback content's own callback. The companion's show refuses to open while
 * state is saved or while a sheet with the same tag already exists.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentManager
import androidx.media3.common.Player
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.ui.viewer.ViewerMusicBridge
import app.obvoto.shared.screens.MusicPlayerAction
import app.obvoto.shared.screens.MusicPlayerSettingsLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.color.MaterialColors

/**
 * Bottom sheet with the now-playing item's actions, playback settings and organize actions,
 * rendered as Compose content.
 */
class MusicPlayerActionsSheet : BottomSheetDialogFragment() {

    /** Bumped to recreate the playback settings content. */
    private var revision by mutableIntStateOf(0)

    /**
     * Contract with the owner: musicActionsAvailable enables the action row and organize section,
     * musicControlsAvailable only hides the player when it returns false, musicItemRecycled is
     * passed to the organize section, and onMusicAction receives the chosen labels.
     */
    interface Host {
        fun musicActionsAvailable(): Boolean
        fun musicControlsAvailable(): Boolean = true
        fun musicItemRecycled(): Boolean
        fun onMusicAction(action: String)
    }

    /**
     * The parent fragment wins over the activity; with neither implementing Host this is null, so
     * actions still dismiss the sheet but are forwarded nowhere.
     */
    private val host: Host? get() = (parentFragment as? Host) ?: (activity as? Host)

    /**
     * Read on every access rather than cached, so a rebuilt playback block sees the current value
     * from the bridge.
     */
    private val player: Player? get() = ViewerMusicBridge.music

    /**
     * Both the top action row and the organize section route here; the sheet is asked to close
     * before the host handles the label.
     */
    private fun action(label: String) {
        dismiss()
        host?.onMusicAction(label)
    }

    /**
     * The increment changes Compose state read inside setContent, which recomposes the content and
     * makes the key block recreate the playback settings.
     */
    private fun refresh() {
        revision++
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        val m = GroupedMenuUi(inflater.context)
        // Padding is zeroed here; spacing around the content comes from the Compose modifier
        // instead.
        m.column.setPadding(0, 0, 0, 0)
        m.proCard { ProSheet.showOnce(parentFragmentManager) }
        // Navigation actions are added to the menu column.
        SheetNavigationActions.addTo(m, this)
        // A View can have only one parent, so the column must leave its scroll container before
        // AndroidView can attach it to the Compose tree; otherwise attaching would throw.
        m.scroll.removeView(m.column)
        // These TextViews are never displayed; they only carry the theme's color and typeface plus
        // a text size for textStyleOf, which turns the pixel size back into sp (22 sp stays about
        // 22 sp).
        val titleTemplate = TextView(m.context).apply { textSize = 22f }
        val optionTemplate = TextView(m.context).apply { textSize = 12f }
        // Resolved once from the column's theme when the view is created.
        val actionIconTint = Color(MaterialColors.getColor(m.column, R.attr.colorPrimary))
        return ComposeView(inflater.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val density = LocalDensity.current
                val currentRevision = revision
                // Evaluated on each recomposition; comparing with true makes a missing host count
                // as unavailable.
                val available = host?.musicActionsAvailable() == true
                MusicPlayerSettingsLayout(
                    titleStyle = density.textStyleOf(titleTemplate),
                    actionStyle = density.textStyleOf(optionTemplate),
                    actionsEnabled = available,
                    onAction = {
                        action(it.label)
                    },
                    onClose = ::dismiss,
                    closeIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_close),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = Color(titleTemplate.currentTextColor),
                        )
                    },
                    actionIcon = { action, modifier ->
                        val iconRes = when (action) {
                            // The when has no else branch, so as an expression it compiles only
                            // while these four branches cover every MusicPlayerAction value.
                            MusicPlayerAction.FAVORITE -> R.drawable.ic_favorites
                            MusicPlayerAction.UP_NEXT -> R.drawable.ic_library_list
                            MusicPlayerAction.ALBUMS -> R.drawable.ic_music_album
                            MusicPlayerAction.SHARE -> R.drawable.ic_share
                        }
                        Icon(
                            painter = painterResource(iconRes),
                            contentDescription = null,
                            modifier = modifier,
                            tint = actionIconTint,
                        )
                    },
                    navigation = { AndroidView({ m.column }, Modifier.fillMaxWidth()) },
                    playback = {
                        // The key recreates the playback settings whenever the revision changes.
                        key(currentRevision) {
                            // Only an explicit false hides the player; a missing host leaves it in
                            // place, and the player itself may still be null.
                            val playbackPlayer = player.takeIf { host?.musicControlsAvailable() != false }
                            // Passing refresh lets the playback content bump the revision and
                            // rebuild itself.
                            SharedMusicPlaybackSettings.Content(m, playbackPlayer, ::refresh)
                        }
                    },
                    organize = {
                        SharedMusicOrganize.Content(
                            menu = m,
                            available = available,
                            recycled = host?.musicItemRecycled() == true,
                            onAction = ::action,
                        )
                    },
                    modifier = Modifier
                        .nestedScroll(rememberNestedScrollInteropConnection())
                        .verticalScroll(rememberScrollState())
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
                    closeLabel = "Close",
                )
            }
        }
    }

    /** Builds a text style from a template view's color, size and typeface. */
    private fun Density.textStyleOf(reference: TextView) = TextStyle(
        color = Color(reference.currentTextColor),
        fontSize = reference.textSize.toSp(),
        fontFamily = FontFamily(reference.typeface),
    )

    /**
     * Bumping on every resume rebuilds the playback section against the current player each time
     * the sheet returns to the foreground.
     */
    override fun onResume() {
        super.onResume(); refresh()
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // Opens fully expanded; with skipCollapsed a drag down hides the sheet instead of
            // stopping at the peek height.
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
    }

    companion object {
        /**
         * The same tag is used to show the sheet and to detect an existing one.
         */
        const val TAG = "music-player-actions"

        fun show(manager: FragmentManager) {
            // Showing after state is saved would throw, and the tag lookup keeps a second tap from
            // stacking another sheet.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            MusicPlayerActionsSheet().show(manager, TAG)
        }
    }
}
