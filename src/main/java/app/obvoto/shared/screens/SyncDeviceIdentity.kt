/*
 * Builds the Compose pieces for a sync device row and the small helpers that feed them. A pure
 * helper turns three profile flags into colored badges, and another joins status parts into one
 * summary string. SyncDeviceIdentity stacks a name row, optional detail text and bordered badges.
 * SyncDeviceRowLayout and SyncConnectedDeviceRow place artwork, identity and action slots in one
 * row, and the latter also renders detail, feedback and extra content below that row. Nothing here
 * holds state: every value arrives through parameters or slot lambdas.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package app.obvoto.shared.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ExperimentalLayoutApi

/**
 * Badges come out in a fixed order (secure, work, dev), and any false flag is skipped. For
 * example, secure=false, work=true, dev=true gives [Work Profile, Dev], and all three false gives
 * an empty list.
 */
internal fun syncDeviceIdentityBadges(
    secure: Boolean,
    work: Boolean,
    dev: Boolean,
    secureColor: Color,
    workColor: Color,
    devColor: Color,
): List<SyncIdentityBadge> = buildList {
    if (secure) add(SyncIdentityBadge("Secure Folder", secureColor))
    if (work) add(SyncIdentityBadge("Work Profile", workColor))
    if (dev) add(SyncIdentityBadge("Dev", devColor))
}

/**
 * Draws a one-line label in the badge's own color with a 1dp rounded border of the same color.
 * Border is applied before padding, so the outline encloses the 6dp by 3dp padded area. The copy
 * keeps every other property of the given style.
 */
@Composable
private fun IdentityBadge(
    badge: SyncIdentityBadge,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    BasicText(
        badge.label,
        modifier
            .border(1.dp, badge.color, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        style.copy(color = badge.color),
        maxLines = 1,
    )
}

/**
 * The name row always comes first. With badgesAfterDetail true the order below it is detail then
 * badges; otherwise it is badges then detail.
 */
@Composable
internal fun SyncDeviceIdentity(
    name: String,
    detail: String,
    nameStyle: TextStyle,
    detailStyle: TextStyle,
    modifier: Modifier = Modifier,
    badges: List<SyncIdentityBadge> = emptyList(),
    detailTop: Dp = 4.dp,
    nameMaxLines: Int = 2,
    detailMaxLines: Int = Int.MAX_VALUE,
    badgesAfterDetail: Boolean = false,
    nameAction: (@Composable () -> Unit)? = null,
    inlineNameAction: (@Composable () -> Unit)? = null,
) {
    // Local composable so both order branches share the same styling, and exactly one of those
    // branches calls it. An empty detail draws nothing, so detailTop spacing disappears with it.
    @Composable
    fun Detail() {
        if (detail.isNotEmpty()) {
            BasicText(
                detail,
                Modifier.padding(top = detailTop),
                detailStyle,
                maxLines = detailMaxLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    Column(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without an inline action, the name takes all width left over after nameAction.
            if (inlineNameAction == null) {
                BasicText(
                    name,
                    Modifier.weight(1f),
                    nameStyle,
                    maxLines = nameMaxLines,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                // The inner row takes the weighted width, while the name uses fill=false so it
                // shrinks to its text. This keeps inlineNameAction right beside the name rather
                // than pushed to the far edge, while long names still ellipsize.
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        name,
                        Modifier.weight(1f, fill = false),
                        nameStyle,
                        maxLines = nameMaxLines,
                        overflow = TextOverflow.Ellipsis,
                    )
                    inlineNameAction()
                }
            }
            // Sits outside the weighted area, so it stays pinned at the end of the row.
            nameAction?.invoke()
        }
        if (badgesAfterDetail) {
            Detail()
        }
        // Each badge gets its own line with a 2dp gap above it and is drawn with the detail style.
        badges.forEach { badge ->
            IdentityBadge(badge, detailStyle, Modifier.padding(top = 2.dp))
        }
        if (!badgesAfterDetail) {
            Detail()
        }
    }
}

/**
 * Artwork and actions take only the width they need. The identity box receives all remaining width
 * through its weight, inset from the artwork by identityStart.
 */
@Composable
internal fun SyncDeviceRowLayout(
    modifier: Modifier = Modifier,
    identityStart: Dp = 10.dp,
    artwork: @Composable () -> Unit,
    identity: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        artwork()
        Box(
            Modifier
                .weight(1f)
                .padding(start = identityStart),
            contentAlignment = Alignment.TopStart,
        ) {
            identity()
        }
        actions()
    }
}

/**
 * Order inside the row is artwork, name and badges, nameAction, beforeRefresh, the connection
 * actions, then trailingActions. Detail, feedback and identityDetails follow below the row in that
 * order.
 */
@Composable
internal fun SyncConnectedDeviceRow(
    name: String,
    detail: String,
    nameStyle: TextStyle,
    detailStyle: TextStyle,
    online: Boolean,
    checking: Boolean,
    statusLabel: String,
    refreshLabel: String,
    onRefresh: () -> Unit,
    artwork: @Composable () -> Unit,
    refreshIcon: @Composable () -> Unit,
    statusIcon: @Composable (Color) -> Unit,
    modifier: Modifier = Modifier,
    badges: List<SyncIdentityBadge> = emptyList(),
    feedback: String? = null,
    nameAction: (@Composable () -> Unit)? = null,
    indicatorModifier: Modifier = Modifier,
    identityDetails: @Composable () -> Unit = {},
    beforeRefresh: @Composable () -> Unit = {},
    trailingActions: @Composable () -> Unit = {},
) {
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            artwork()
            val identityModifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
            // With zero or one badge, a plain row keeps the badge directly after a shrinkable
            // name. For example, one badge shows "name [badge]" on a single line.
            if (badges.size <= 1) {
                Row(
                    identityModifier,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        name,
                        Modifier.weight(1f, fill = false),
                        nameStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    badges.firstOrNull()?.let { badge -> IdentityBadge(badge, detailStyle) }
                }
            } else {
                // Several badges may wrap onto further lines below the name.
                FlowRow(
                    identityModifier,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Name has no weight here, so it is still capped at one line, and the badges
                    // wrap to a new line once the width is used up.
                    BasicText(
                        name,
                        Modifier.align(Alignment.CenterVertically),
                        nameStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    badges.forEach { badge ->
                        IdentityBadge(badge, detailStyle, Modifier.align(Alignment.CenterVertically))
                    }
                }
            }
            nameAction?.invoke()
            beforeRefresh()
            // Receives the status and refresh arguments unchanged from this row's parameters.
            SyncDeviceConnectionActions(
                online = online,
                checking = checking,
                statusLabel = statusLabel,
                refreshLabel = refreshLabel,
                onRefresh = onRefresh,
                refreshIcon = refreshIcon,
                statusIcon = statusIcon,
                indicatorModifier = indicatorModifier,
            )
            trailingActions()
        }
        // Unlike the detail in SyncDeviceIdentity, this text has no line limit or ellipsis.
        if (detail.isNotEmpty()) {
            BasicText(
                detail,
                Modifier.padding(top = 4.dp),
                detailStyle,
            )
        }
        feedback?.let { message ->
            SyncConnectionFeedback(
                message,
                detailStyle,
                Modifier.padding(top = 4.dp),
            )
        }
        identityDetails()
    }
}

/**
 * Builds the description from the name so accessibility services can announce which peer the
 * switch controls. Toggles go straight to onChange.
 */
@Composable
internal fun SyncPeerSwitch(
    name: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Switch(
        checked = checked,
        onCheckedChange = onChange,
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = "Sync with $name" },
    )
}

/**
 * showSyncDisabled only counts while unpairPending is true. For example, connection "Online", 3
 * folders, both flags true gives "Unpair pending · sync disabled · Online · 3 folders". With
 * managedByCloud true, "Managed by Cloud" sits between the connection and the folder count.
 */
internal fun syncPairedDeviceSummary(
    connection: String,
    folderCount: Int,
    unpairPending: Boolean,
    managedByCloud: Boolean = false,
    showSyncDisabled: Boolean = false,
): String = buildList {
    if (unpairPending) {
        add("Unpair pending")
        if (showSyncDisabled) add("sync disabled")
    }
    add(connection)
    if (managedByCloud) add("Managed by Cloud")
    add("$folderCount folders")
}.joinToString(" · ")
