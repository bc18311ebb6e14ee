package app.obvoto.shared.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun SyncManualInvitation(
    code: String,
    notice: String,
    style: TextStyle,
    onCopy: () -> Unit,
    onShare: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                // The label keeps labelMedium typography but takes the caller's text color to
                // match the code below.
                BasicText(
                    "Pairing invitation",
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = style.color,
                    ),
                )
                // The selection container lets the code be selected and copied by hand, not only
                // through the copy action.
                SelectionContainer { BasicText(code, style = style) }
            }
        }
        SyncPairingActionRow(
            listOf(SyncPairCommand("Copy code", onClick = onCopy)),
            style,
            true,
        )
        SyncPairingActionRow(
            listOf(SyncPairCommand("Share code", onClick = onShare)),
            style,
            true,
        )
        SyncPairingInvitationNotice(notice, style)
    }
}

/**
 * Parameter order is onShare before onCopy, the reverse of SyncManualInvitation, so positional
 * callers must not swap the two.
 */
@Composable
fun SyncQrInvitation(
    bitmap: ImageBitmap?,
    expiry: String,
    style: TextStyle,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onDone: () -> Unit,
) {
    // The centered style applies only to the title and expiry text; action rows get the caller's
    // style unchanged.
    val textStyle = style.copy(textAlign = TextAlign.Center)
    OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp), RoundedCornerShape(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BasicText("Pairing QR code", style = textStyle)
            // A null bitmap drops only the image; the title, expiry text and all three actions
            // still render.
            if (bitmap != null) {
                SelectionContainer {
                    // UI tests can find the QR image by this tag, so lookups by the old tag stop
                    // matching if it changes.
                    Image(bitmap, "Pairing QR code", modifier = Modifier.size(256.dp).testTag("pair-qr-image"))
                }
            }
            BasicText(expiry, style = textStyle)
            SyncPairingActionRow(
                listOf(SyncPairCommand("Copy code", onClick = onCopy)),
                style,
                true,
            )
            SyncPairingActionRow(
                listOf(SyncPairCommand("Share code", onClick = onShare)),
                style,
                true,
            )
            SyncPairingActionRow(
                listOf(SyncPairCommand("Done", onClick = onDone)),
                style,
                true,
            )
        }
    }
}
