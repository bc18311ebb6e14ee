package app.obvoto.shared.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Card content of the QR invitation: the code (tap to share), its expiry and the
 * share, copy and done actions.
 */
@Composable
private fun syncQrInvitationContent(
    centered: TextStyle,
    qrBitmap: ImageBitmap?,
    onShareQr: () -> Unit,
    expiryLabel: String,
    style: TextStyle,
    onCopyInvitation: () -> Unit,
    onClose: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BasicText(
            text = "Show QR code · Node",
            style = centered.copy(fontWeight = FontWeight.Bold)
        )
        SyncPairingInvitationNotice(
            text = "Scan this code on the other device. The scanning device becomes Cloud. Both devices must accept.",
            style = centered
        )

        // When there is no bitmap, the image is left out and the expiry notice follows the
        // instructions directly.
        if (qrBitmap != null) {
            // The label is set through semantics on the clickable node instead of
            // contentDescription, so screen readers announce the tap-to-share action. Padding
            // comes after background and size, so the code has a white margin inside the tap
            // target: 200 + 2 × 12 = 224dp square.
            Image(
                bitmap = qrBitmap,
                contentDescription = null,
                modifier = Modifier
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .clickable(role = Role.Button, onClick = onShareQr)
                    .semantics { contentDescription = "Pairing QR code · tap to share" }
                    .padding(12.dp)
                    .size(200.dp)
            )
        }
        SyncPairingInvitationNotice(expiryLabel, centered)
        // The share command gets the same qrBitmap != null condition that decides whether the
        // image is drawn.
        SyncPairingActionRow(
            listOf(
                SyncPairCommand("Share QR code", qrBitmap != null, onClick = onShareQr)
            ),
            style,
            true
        )
        SyncPairingActionRow(
            listOf(
                SyncPairCommand("Copy code", onClick = onCopyInvitation),
                SyncPairCommand("Done", onClick = onClose)
            ),
            style,
            true
        )
    }
}

@Composable
fun SyncInvitationEntry(
    value: String,
    onValue: (String) -> Unit,
    style: TextStyle,
    label: String = "Pairing invitation",
    masked: Boolean = true,
    minLines: Int = 1
) {
    // The Password keyboard type and disabled autocorrect keep the keyboard from suggesting or
    // changing invitation text. minLines must stay between 1 and 6, because maxLines is fixed at
    // 6.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.fillMaxWidth(),
        textStyle = style,
        label = { Text(label) },
        visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
        maxLines = 6,
        minLines = minLines
    )
}

/**
 * Confirmation shown for a scanned invitation before connecting. While connecting, the
 * dialog can only be dismissed if cancelling is allowed.
 */
@Composable
fun SyncScannedInvitationDialog(
    name: String,
    deviceId: String,
    connecting: Boolean,
    onConnect: () -> Unit,
    onDismiss: () -> Unit,
    error: String? = null,
    progressMessage: String? = "Contacting the other device…",
    canCancelConnecting: Boolean = false
) {
    // Back presses and taps outside the dialog go through this guard, so they are ignored while
    // connecting unless cancelling is allowed. The keys rebuild the lambda whenever any of the
    // three inputs change, so it never reads stale flags.
    val dismiss = remember(connecting, canCancelConnecting, onDismiss) {
        { if (!connecting || canCancelConnecting) onDismiss() }
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            scannedInvitationConfirmButton(connecting, onConnect)
        },
        dismissButton = {
            scannedInvitationDismissButton(connecting, canCancelConnecting, onDismiss)
        },
        title = { BasicText("Pair with this device?") },
        text = {
            scannedInvitationBody(deviceId, name, connecting, progressMessage, error)
        }
    )
}
