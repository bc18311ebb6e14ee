/*
 * Stacks a settings screen in one full-width column: the caller's navigation, a fixed-title header
 * whose close action calls onClose, a row with one action per MusicPlayerAction constant, then the
 * playback and organize slots. The function only fixes this order and passes styles, icons and
 * callbacks through. Each action goes to the row as its enum name, and the row hands that name
 * back on click or for an icon, where valueOf turns it into the constant again.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.IconActionEntry
import app.obvoto.shared.controls.IconActionRow
import app.obvoto.shared.controls.ScreenHeader

/** Music Player Settings screen: navigation, a header with a close action, a row of actions, then the playback and organize sections. */
@Composable
fun MusicPlayerSettingsLayout(
    titleStyle: TextStyle,
    actionStyle: TextStyle,
    actionsEnabled: Boolean,
    onAction: (MusicPlayerAction) -> Unit,
    onClose: () -> Unit,
    closeIcon: @Composable () -> Unit,
    actionIcon: @Composable (MusicPlayerAction, Modifier) -> Unit,
    navigation: @Composable () -> Unit,
    playback: @Composable () -> Unit,
    organize: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    titlePadding: Dp = 12.dp,
    closeLabel: String = "Close Music Player Settings",
    beforePlayback: @Composable () -> Unit = {},
    afterOrganize: @Composable () -> Unit = {},
) {
    // entries lists the constants in declaration order, so the row shows them in that order.
    val actions = MusicPlayerAction.entries
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        navigation()
        ScreenHeader(
            title = "Music Player Settings",
            titleStyle = titleStyle,
            titlePadding = titlePadding,
            leading = {
                HeaderAction(
                    label = closeLabel,
                    onClick = onClose,
                    icon = closeIcon,
                )
            },
        )
        // Each id is the constant's name, so valueOf gets back the same constant; a name matching
        // no constant would throw IllegalArgumentException.
        IconActionRow(
            entries = actions.map { IconActionEntry(it.name, it.label) },
            onAction = { onAction(MusicPlayerAction.valueOf(it)) },
            style = actionStyle,
            enabled = actionsEnabled,
            icon = { entry, iconModifier ->
                actionIcon(MusicPlayerAction.valueOf(entry.id), iconModifier)
            },
        )
        // beforePlayback and afterOrganize default to empty lambdas, so they add nothing unless
        // the caller supplies them.
        beforePlayback()
        playback()
        organize()
        afterOrganize()
    }
}
