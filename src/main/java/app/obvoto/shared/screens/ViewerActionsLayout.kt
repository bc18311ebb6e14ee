/*
 * Builds the media viewer's action screen in Compose. ViewerActionTiles picks a set of
 * ViewerQuickAction values from the recycled flag and turns them into IconActionEntry items keyed
 * by enum name. When IconActionRow reports a chosen string id, that id is mapped back to the enum
 * before onAction is called. ViewerActionsLayout stacks caller-supplied slot lambdas in a Column
 * under a ScreenHeader, choosing between a single subpage and the full section sequence.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.IconActionEntry
import app.obvoto.shared.controls.IconActionRow
import app.obvoto.shared.controls.ScreenHeader

@Composable
fun ViewerActionTiles(
    recycled: Boolean,
    enabled: Boolean,
    favorite: Boolean,
    style: TextStyle,
    onAction: (ViewerQuickAction) -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = 32.dp,
    maxLines: Int = Int.MAX_VALUE,
    icon: @Composable (ViewerQuickAction, Modifier) -> Unit,
) {
    // Recycled items get three actions (restore, share, copy); all others get five, with favorite
    // first.
    val actions =
        if (recycled) {
            listOf(ViewerQuickAction.RESTORE, ViewerQuickAction.SHARE, ViewerQuickAction.COPY)
        } else {
            listOf(
                ViewerQuickAction.FAVORITE,
                ViewerQuickAction.SHARE,
                ViewerQuickAction.EDIT,
                ViewerQuickAction.MOVE,
                ViewerQuickAction.COPY,
            )
        }
    // The id is the enum name so valueOf can reverse it later. A favorited item's favorite tile
    // changes only its description to "Remove favorite"; its label stays the same.
    val entries = actions.map { action ->
        IconActionEntry(
            id = action.name,
            label = action.label,
            description = if (action == ViewerQuickAction.FAVORITE && favorite) "Remove favorite" else action.label,
        )
    }
    // Keyed on onAction, so the lambda is rebuilt only when the callback changes. valueOf throws
    // IllegalArgumentException for any id that is not an enum name, so entry ids must stay equal
    // to action.name.
    val onSelect = remember(onAction) {{ id: String -> onAction(ViewerQuickAction.valueOf(id)) }}
    // The icon slot also receives the entry id converted back to the enum.
    IconActionRow(
        entries = entries,
        onAction = onSelect,
        style = style,
        modifier = modifier,
        enabled = enabled,
        iconSize = iconSize,
        maxLines = maxLines,
    ) { entry, iconModifier ->
        icon(ViewerQuickAction.valueOf(entry.id), iconModifier)
    }
}

/**
 * Viewer actions surface. Shows [subpage] when [page] is set; otherwise the action
 * tiles (or the settings tabs when [settingsOnly]) followed by the control,
 * playback and organize sections.
 */
@Composable
fun ViewerActionsLayout(
    video: Boolean,
    titleStyle: TextStyle,
    navigation: @Composable () -> Unit,
    section: @Composable (String) -> Unit,
    tiles: @Composable () -> Unit,
    controls: @Composable () -> Unit,
    playback: @Composable () -> Unit,
    organize: @Composable () -> Unit,
    close: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    settingsOnly: Boolean = false,
    playbackTitle: String = "PLAYBACK CONTROLS",
    page: String? = null,
    titlePadding: Dp = 12.dp,
    headerModifier: Modifier = Modifier,
    back: @Composable () -> Unit = {},
    tabs: @Composable () -> Unit = {},
    switchMode: @Composable () -> Unit = {},
    previewHint: @Composable () -> Unit = {},
    notices: @Composable () -> Unit = {},
    subpage: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
) {
    val actionTitle = if (video) "Video actions" else "Photo actions"
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        navigation()
        // Title precedence is page first, then the settings text, else the action title. For
        // example, page = null, settingsOnly = false and video = true give "Video actions".
        ScreenHeader(
            title = page ?: if (settingsOnly) "Media viewer settings" else actionTitle,
            titleStyle = titleStyle,
            titlePadding = titlePadding,
            modifier = headerModifier,
            leading = back,
            trailing = close,
        )
        // A non-null page hides every section and shows only subpage between the header and the
        // footer.
        if (page != null) {
            subpage()
        } else {
            if (settingsOnly) tabs() else tiles()
            section(if (video) "VIDEO CONTROLS" else "PHOTO CONTROLS")
            controls()
            section(playbackTitle)
            playback()
            // In settings mode the tiles move below playback, under a second header carrying the
            // action title. The same close slot is reused there, so it is composed twice.
            if (settingsOnly) {
                switchMode()
                ScreenHeader(actionTitle, titleStyle, titlePadding = titlePadding, trailing = close)
                tiles()
                notices()
                previewHint()
            }
            section("ORGANIZE")
            organize()
        }
        // footer is drawn in both branches, after either the subpage or the organize section.
        footer()
    }
}
