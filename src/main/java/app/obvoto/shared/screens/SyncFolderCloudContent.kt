package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.iso.gk.sync.SyncOptions

@Composable
fun SyncFolderCloudContent(
    folder: String,
    localDevice: String,
    remoteDevice: String,
    localCloud: Boolean,
    review: SyncCloudHandoffReview?,
    waiting: Boolean,
    error: String?,
    responding: Boolean = false,
    onRespond: (Boolean) -> Unit,
    onChooseLocal: () -> Unit,
    onKeep: () -> Unit,
    cloudIcon: @Composable () -> Unit,
    keepIcon: @Composable () -> Unit,
    readOnlyOptions: @Composable (SyncOptions) -> Unit
) {
    // Names the device that is Cloud now; with localCloud false this is remoteDevice.
    val currentCloud = if (localCloud) localDevice else remoteDevice
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(folder, style = MaterialTheme.typography.bodyLarge)
        // Order matters: a pending review wins over waiting, so an incoming request is shown even
        // while this device waits on its own change.
        when {
            review != null -> {
                // The requested Cloud comes from review.cloudHere, not from localCloud, so it can
                // differ from currentCloud.
                val cloud = if (review.cloudHere) localDevice else remoteDevice
                Text(
                    "$remoteDevice requests $cloud as Cloud for this folder pair. The Cloud device controls this folder's sync method, schedule and deletion rules. Upload and Download are relative to the new Cloud. Review the next sync before running it."
                )
                Text("Reviewed method on the new Cloud: ${review.method.label}.")
                Text("Schedule: ${syncScheduleLabel(review.scheduleHours)}")
                readOnlyOptions(review.options)
                Text(
                    if (review.options.permanent) {
                        "Permanent deletion is enabled. Removed and replaced files bypass Recycle Bin."
                    } else {
                        "Removed and replaced files go to Recycle Bin."
                    }
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both answers are disabled while responding is true, so neither can be
                    // pressed again until the caller clears it.
                    CloudHandoffButton("Decline", Modifier.weight(1f), !responding) { onRespond(false) }
                    CloudHandoffButton("Accept", Modifier.weight(1f), !responding) { onRespond(true) }
                }
            }
            waiting -> Text(
                "Waiting for the other device to accept and confirm this Cloud change. This folder's sync stays paused until both devices agree."
            )
            else -> {
                Text(
                    "Current Cloud: $currentCloud. Choose the device that will manage only this folder pair. The other device must accept. Your files and folder locations stay in place."
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Marked selected for accessibility only when this device is already Cloud;
                    // the keep button carries no selected state.
                    CloudHandoffButton(
                        "Make this device Cloud\n$localDevice",
                        Modifier.weight(1f).semantics { selected = localCloud },
                        icon = cloudIcon,
                        onClick = onChooseLocal
                    )
                    CloudHandoffButton(
                        "Keep current Cloud\n$currentCloud",
                        Modifier.weight(1f),
                        icon = keepIcon,
                        onClick = onKeep
                    )
                }
                Text("Choosing this device opens the folder editor. Nothing changes until you Save and the paired device accepts.")
            }
        }
        // Shown under whichever branch is active; a null error adds nothing.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Shared button for both rows; enabled defaults to true, so the chooser buttons are never
 * disabled, and a null icon leaves only the label.
 */
@Composable
private fun CloudHandoffButton(
    label: String,
    modifier: Modifier,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // The 56dp minimum height leaves room for the two-line labels that use "\n".
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.secondary,
            contentColor = colors.onSecondary
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
    ) {
        // Stacks the optional icon above the centred label.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            icon?.invoke()
            Text(
                label,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
