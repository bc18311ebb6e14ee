package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The mark of the two Cloud choices in [SyncFolderCloudSheet]: a check on the choice that starts
 * the handoff review ([reviewStarting]), a cross on the one that keeps the current Cloud.
 */
@Composable
internal fun SyncBackupDisclosure(reviewStarting: Boolean) {
    Icon(
        imageVector = if (reviewStarting) Icons.Rounded.Check else Icons.Rounded.Close,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}
