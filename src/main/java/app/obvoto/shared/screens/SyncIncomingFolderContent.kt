/*
 * Builds the wording and Compose views for reviewing a folder pair offered by another device, or a
 * change to an existing pair. Plain helper functions turn a SyncPlan.Mode and SyncOptions into
 * sentences, which SyncIncomingFolderContent shows beside an editable folder name. The action rows
 * only forward taps to the caller's callbacks. No state is held here: the form, the draft name and
 * any error all come in as parameters, so the caller must feed edits back for them to show.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.iso.gk.sync.SyncOptions
import app.iso.gk.sync.SyncPlan

/**
 * Picks one sentence per mode and inserts the device name. When permanent is true, it then
 * rewrites the recycle phrases, so MIRROR_UPLOAD ends "may be permanently deleted". A null mode
 * yields a request to resend instead of an effect.
 */
internal fun syncIncomingFolderEffect(
    mode: SyncPlan.Mode?,
    device: String,
    permanent: Boolean,
): String = when (mode) {
    SyncPlan.Mode.UPLOAD -> "Receive additions and updates from $device. Extra files here are kept."
    SyncPlan.Mode.DOWNLOAD -> "$device receives additions and updates from this folder. Extra files there are kept."
    SyncPlan.Mode.TWO_WAY -> "Exchange additions and edits in both directions. Conflicts keep both copies; enabled deletion syncing can recycle unchanged copies."
    SyncPlan.Mode.MIRROR_UPLOAD -> "Make this destination match $device. Files here that are absent there may be moved to Recycle Bin."
    SyncPlan.Mode.MIRROR_DOWNLOAD -> "Make the folder on $device match this folder. Extra files on $device may be moved to Recycle Bin."
    SyncPlan.Mode.BACKUP_DOWNLOAD -> "$device receives new files from this folder only. Existing destination files are never replaced or deleted."
    SyncPlan.Mode.BACKUP -> "Receive new files only. Existing destination files are never replaced or deleted."
    null -> "The sender has not supplied a supported sync type. Ask them to update and resend the invitation."
}.let {
    // The replacements match exact substrings, which appear only in the TWO_WAY, MIRROR_UPLOAD and
    // MIRROR_DOWNLOAD texts, so every other mode passes through unchanged. Rewording those
    // sentences without keeping these phrases would stop the permanent setting from showing.
    if (permanent) {
        it.replace("moved to Recycle Bin", "permanently deleted")
            .replace("recycle unchanged copies", "permanently delete unchanged copies")
    } else {
        it
    }
}

/**
 * Each entry is null unless its option is set, and filterNotNull drops the nulls while keeping
 * this fixed order. For example, excludeHidden with nameFilter "*.jpg" gives ["Hidden files
 * excluded", "Names: *.jpg"]; a blank filter adds nothing.
 */
internal fun syncIncomingFolderDetails(options: SyncOptions): List<String> = listOf(
    "Hidden files excluded".takeIf { options.excludeHidden },
    "Subfolders excluded".takeIf { options.excludeSubfolders },
    "Remove emptied subfolders".takeIf { options.deleteEmpty },
    "Instant upload while app is open".takeIf { options.instant },
    options.nameFilter.takeIf { it.isNotBlank() }?.let { "Names: $it" },
).filterNotNull()

@Composable
internal fun SyncDeclineFolderRequest(onDecline: () -> Unit) {
    TextButton(onClick = onDecline) { Text("Decline") }
}

/**
 * Later stays enabled when acceptanceEnabled is false, so the user can still defer; both
 * destination choices are enabled or disabled together.
 */
@Composable
internal fun SyncIncomingFolderActions(
    acceptanceEnabled: Boolean,
    onLater: () -> Unit,
    onDefault: () -> Unit,
    onPick: () -> Unit,
) {
    Row {
        TextButton(onClick = onLater) { Text("Later") }
        TextButton(onClick = onDefault, enabled = acceptanceEnabled) { Text("Use default folder") }
        TextButton(onClick = onPick, enabled = acceptanceEnabled) { Text("Choose folder") }
    }
}

/**
 * Only Accept depends on acceptanceEnabled; Later and Decline are always clickable.
 */
@Composable
internal fun SyncFolderChangeActions(
    acceptanceEnabled: Boolean,
    onLater: () -> Unit,
    onDecline: () -> Unit,
    onAccept: () -> Unit,
) {
    Row {
        TextButton(onClick = onLater) { Text("Later") }
        TextButton(onClick = onDecline) { Text("Decline") }
        TextButton(onClick = onAccept, enabled = acceptanceEnabled) { Text("Accept") }
    }
}

/**
 * The editing flag switches both the headline verb and the review button label between a new share
 * and an update.
 */
@Composable
internal fun SyncPendingFolderRequestCard(
    device: String,
    folder: String,
    mode: String,
    editing: Boolean,
    onReview: () -> Unit,
    artwork: @Composable () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                artwork()
                // weight(1f) gives the text whatever width the artwork leaves, so long device or
                // folder names wrap rather than push the artwork out.
                Text(
                    "$device ${if (editing) "updated" else "is sharing"} $folder",
                    Modifier.weight(1f),
                )
            }
            // The mode arrives as the enum constant's name.
            Text(SyncPlan.Mode.entries.firstOrNull { it.name == mode }?.label ?: "Unavailable")
            TextButton(onClick = onReview) {
                Text(if (editing) "Review folder changes" else "Review incoming folder pair")
            }
        }
    }
}

/**
 * The field shows form.draftName, not local state, so typed text appears only after the caller
 * applies onNameChange to the form. A non-null error marks the field and shows the message beneath
 * it.
 */
@Composable
internal fun SyncIncomingFolderContent(
    form: SyncIncomingFolderForm,
    onNameChange: (String) -> Unit,
    error: String? = null,
) {
    val details = syncIncomingFolderDetails(form.options)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(form.device, style = MaterialTheme.typography.titleLarge)
        Text("Sharing ${form.offeredName}", style = MaterialTheme.typography.titleMedium)
        Text("Sync type: ${form.mode?.label ?: "Unavailable"}")
        Text(
            syncIncomingFolderEffect(form.mode, form.device, form.options.permanent),
        )
        // This warning reads the same permanent flag that rewrites the effect sentence above, so
        // the two always agree.
        Text(
            if (form.options.permanent) {
                "PERMANENT DELETION enabled: replaced or mode-selected removed files bypass Recycle Bin and cannot be restored."
            } else {
                "Removed and replaced files go to Recycle Bin."
            },
        )
        // Options are joined on one line with a middle dot, and the line is left out when no
        // option is set.
        if (details.isNotEmpty()) Text(details.joinToString(" · "))
        // Blank unsupported and detail strings render nothing, so an empty message never takes up
        // space.
        if (form.unsupported.isNotBlank()) Text(form.unsupported, color = MaterialTheme.colorScheme.error)
        if (form.detail.isNotBlank()) Text(form.detail)
        OutlinedTextField(
            value = form.draftName,
            onValueChange = onNameChange,
            label = { Text("Folder name") },
            singleLine = true,
            isError = error != null,
            supportingText = error?.let { { Text(it) } },
            modifier = Modifier.fillMaxWidth(),
        )
        Text(form.destinationInstructions)
    }
}

/**
 * A null previous value hides the before block and its arrow, leaving only the proposal; a null
 * destination or error likewise adds no line.
 */
@Composable
internal fun SyncFolderChangeContent(
    device: String,
    name: String,
    previous: String?,
    proposed: String,
    requestedDestination: String?,
    error: String?,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$device updated $name")
        previous?.let { Text("Previous\n$it\n↓") }
        Text("Proposed\n$proposed")
        Text("Accept applies these changes to the existing folder pair. Your receiving folder stays the same unless a different existing destination is listed below.")
        requestedDestination?.let { Text("Requested destination: $it") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
