/*
 * Builds the paired-folder sync card in Compose, along with the plain-text helpers behind its
 * labels and notes. SyncFolderPairedFolderCard only fixes the vertical order of caller-supplied
 * slots. SyncEndpointArtwork, SyncFolderEndpointRow and SyncFolderRoleIcon make up an endpoint row
 * that callers can place in those slots. On the text side, syncFolderHasAcceptedDestination and
 * syncFolderHasPendingEdit reduce ids and status strings to booleans of the kind
 * syncFolderPairNotes takes. syncFolderPairNotes passes them through syncFolderPairStatus to get a
 * list of lines, and SyncFolderPairNotes renders one BasicText per line.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card stacking the source and target endpoints with their files, then the controls, notes,
 * progress and actions.
 */
@Composable
internal fun SyncPairedFolderCard(
    source: @Composable () -> Unit,
    target: @Composable () -> Unit,
    controls: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.surfaceVariant,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    spacing: Dp = 0.dp,
    sourceFile: @Composable () -> Unit = {},
    targetFile: @Composable () -> Unit = {},
    notes: @Composable () -> Unit = {},
    progress: @Composable () -> Unit = {},
    actions: @Composable () -> Unit = {},
) {
    // The Surface fills the width and draws the rounded 16dp background, so the content padding
    // applied inside sits over that background.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = color,
    ) {
        // Arrangement.spacedBy puts gaps only between emitted children, so a default empty slot
        // adds no gap, and the default spacing of 0 lets the slots touch.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(spacing),
        ) {
            // Slots are stacked in a fixed order, each endpoint followed by its own file, then
            // controls, notes, progress and actions; reordering these calls changes the card's
            // visual order.
            source()
            sourceFile()
            target()
            targetFile()
            controls()
            notes()
            progress()
            actions()
        }
    }
}

/** Endpoint description joining role, name, the optional Cloud/Node kind and path. */
internal fun syncFolderEndpointDescription(
    role: String,
    name: String,
    path: String,
    cloud: Boolean? = null,
): String {
    // A null cloud drops the kind from the list, but blank strings are kept; for example ("From",
    // "Laptop", "/docs", true) gives "From · Laptop · Cloud · /docs".
    val kind = when (cloud) {
        null -> null
        true -> "Cloud"
        false -> "Node"
    }
    return listOfNotNull(role, name, kind, path).joinToString(" · ")
}

/** Direction marker: up when sending, down when receiving. */
internal fun syncFolderDirectionArrow(sending: Boolean): String = if (sending) "↑" else "↓"

/** Endpoint artwork: the preview with the platform marker inset at its bottom end, or the marker alone. */
@Composable
internal fun SyncEndpointArtwork(
    showPreview: Boolean,
    preview: @Composable () -> Unit,
    platform: @Composable (Modifier, Boolean) -> Unit,
) {
    // The Boolean passed to platform tells it whether it is inset over a preview (true, aligned
    // BottomEnd in a 48dp box) or shown alone (false, with a plain Modifier).
    if (showPreview) {
        Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.TopStart) {
            preview()
            platform(Modifier.align(Alignment.BottomEnd), true)
        }
    } else {
        platform(Modifier, false)
    }
}

/** One folder endpoint row: artwork beside the identity and its details. */
@Composable
internal fun SyncFolderEndpointRow(
    name: String,
    path: String,
    nameStyle: TextStyle,
    pathStyle: TextStyle,
    artwork: @Composable () -> Unit,
    titleActions: (@Composable () -> Unit)? = null,
    roleIcon: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    identityModifier: Modifier = Modifier,
    identityStart: Dp = 10.dp,
    badges: List<SyncIdentityBadge> = emptyList(),
    badgesAfterPath: Boolean = false,
    pathMaxLines: Int = Int.MAX_VALUE,
    accessibilityDescription: String? = null,
    identityDetails: @Composable () -> Unit = {},
) {
    // The merged semantics and description are added only when a description is given, and they go
    // on the identity alone, not on the whole row.
    val accessibilityModifier = accessibilityDescription
        ?.let { Modifier.semantics(mergeDescendants = true) { contentDescription = it } }
        ?: Modifier
    // The trailing slot of SyncDeviceRowLayout is passed as an empty lambda, so this row fills
    // only the artwork and identity slots.
    SyncDeviceRowLayout(
        modifier = modifier,
        identityStart = identityStart,
        artwork = artwork,
        identity = {
            Column(
                modifier = identityModifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The path is passed as the identity's detail, titleActions as nameAction and
                // roleIcon as inlineNameAction.
                SyncDeviceIdentity(
                    name = name,
                    detail = path,
                    nameStyle = nameStyle,
                    detailStyle = pathStyle,
                    modifier = accessibilityModifier,
                    badges = badges,
                    0.dp,
                    badgesAfterDetail = badgesAfterPath,
                    detailMaxLines = pathMaxLines,
                    nameAction = titleActions,
                    inlineNameAction = roleIcon,
                )
                // The extra details sit below the identity in the same column but outside the
                // accessibility modifier, so they are not merged into its description.
                identityDetails()
            }
        },
        {},
    )
}

/** Device/cloud icon sized to the name's font, clickable when a Cloud callback is given. */
@Composable
internal fun SyncFolderRoleIcon(
    painter: Painter,
    cloud: Boolean,
    device: String,
    folder: String,
    nameStyle: TextStyle,
    tint: Color,
    onCloud: (() -> Unit)? = null,
) {
    // A font size that is not in sp, such as an unspecified size, falls back to 16sp; toDp then
    // applies density and font scale, so at scale 1 a 20sp name gives a 20dp icon.
    val fontSize = if (nameStyle.fontSize.isSp) nameStyle.fontSize else 16.sp
    val size = with(LocalDensity.current) { fontSize.toDp() }
    // onCloud is dropped unless the endpoint is Cloud, so a Node icon is never clickable even when
    // a callback is given.
    val click = onCloud.takeIf { cloud }
    // The label doubles as the icon's content description; a clickable Cloud icon names the
    // folder, and otherwise the label names the device and its kind.
    val label = when {
        click != null -> "Update Cloud for $folder"
        cloud -> "Cloud device: $device"
        else -> "Node device: $device"
    }
    Icon(
        painter,
        label,
        modifier = Modifier.size(size).run {
            // The click target and the Button role are added only when there is a callback, so a
            // non-clickable icon exposes no click action.
            if (click == null) this else clickable(role = Role.Button, onClick = click)
        },
        tint = tint,
    )
}

/** Pair notes, one text line each. */
@Composable
internal fun SyncFolderPairNotes(
    notes: List<String>,
    style: TextStyle,
    verticalPadding: Dp = 0.dp,
) {
    // No container is created here, so the lines stack according to the caller's parent layout,
    // and an empty list draws nothing.
    notes.forEach { note ->
        BasicText(
            note,
            modifier = Modifier.padding(vertical = verticalPadding),
            style = style,
        )
    }
}

/**
 * Turns a pair status into one user-facing line, or null when there is nothing to show; a null or
 * unknown status falls through to the final branch.
 */
internal fun syncFolderPairStatus(
    status: String?,
    waitingForEdit: Boolean = false,
    incomingEdit: Boolean = false,
    managedBy: String? = null,
): String? =
    when (status) {
        "pending" -> when {
            // waitingForEdit is checked first, so when both flags are true the "Saved" line wins.
            waitingForEdit -> "Saved · waiting for the other device to accept the changes"
            incomingEdit -> "Review the changed folder invitation before running sync"
            else -> "Waiting for the other device to choose a destination"
        }
        "declined" -> "The other device declined this folder"
        "removed" -> "Destination removed on the other device"
        else -> when {
            // Outside "pending", an incoming edit outranks managedBy, while "declined" and
            // "removed" ignore all the flags.
            incomingEdit -> "Review the changed folder invitation before running sync"
            managedBy != null -> "Managed by $managedBy"
            else -> null
        }
    }

/** True when either the remote id or the acceptance version is set. */
internal fun syncFolderHasAcceptedDestination(remoteId: String, acceptanceVersion: String): Boolean =
    remoteId.isNotBlank() || acceptanceVersion.isNotBlank()

/**
 * A pending status whose folder matches the accepted destination, with no remote id yet or the
 * same request as the remote one.
 */
internal fun syncFolderHasPendingEdit(
    folderId: String,
    remoteId: String,
    requestId: String,
    acceptedDestination: String,
    status: String,
): Boolean = status == "pending" &&
    folderId.isNotBlank() &&
    folderId == acceptedDestination &&
    (remoteId.isBlank() || requestId == remoteId)

/** Builds the pair notes: the status line and a notice for a pending Cloud handoff. */
internal fun syncFolderPairNotes(
    status: String?,
    received: Boolean,
    hasAcceptedDestination: Boolean,
    incomingEdit: Boolean,
    peerName: String,
    cloudHandoffPending: Boolean,
): List<String> = listOfNotNull(
    syncFolderPairStatus(
        status = status,
        waitingForEdit = !received && hasAcceptedDestination,
        incomingEdit = received && incomingEdit,
        managedBy = peerName.takeIf { received },
    ),
    "Cloud change awaiting confirmation".takeIf { cloudHandoffPending },
)
