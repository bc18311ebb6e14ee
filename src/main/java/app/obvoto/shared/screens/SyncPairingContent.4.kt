package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// QR section of the sync pairing screen: the invitation, the show/scan and
// image/code action rows, and the instruction notice.
@Composable
fun SyncPairingQrSection(
    showLabel: String,
    imageLabel: String,
    textStyle: TextStyle,
    actionStyle: TextStyle,
    canShow: Boolean,
    onShow: () -> Unit,
    onScan: (() -> Unit)?,
    onChooseImage: () -> Unit,
    onEnterCode: (() -> Unit)? = null,
    canScan: Boolean = true,
    filled: Boolean = false,
    noticePadding: Dp = 0.dp,
    showActions: Boolean = true,
    showIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Share, null) },
    scanIcon: @Composable () -> Unit = { Icon(Icons.Rounded.QrCodeScanner, null) },
    imageIcon: @Composable () -> Unit = { Icon(Icons.Rounded.AddPhotoAlternate, null) },
    invitation: @Composable () -> Unit = {},
) {
    // noticePadding is added on top of this 8dp spacing, above and below the notice.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        invitation()
        // With showActions false only the invitation is drawn, and none of the callbacks can be
        // reached.
        if (showActions) {
            val instruction =
                "Show the code on the Node and scan it on the Cloud device. " +
                    "Compare the verification code on both devices before accepting."
            // Icons are picked by comparing labels, so the scan button gets scanIcon only while
            // showLabel differs from "Scan QR code"; if they match, both buttons get showIcon.
            SyncPairingActionRow(
                buildList {
                    add(
                        SyncPairCommand(
                            showLabel,
                            canShow,
                            onClick = onShow,
                        )
                    )
                    // Without a scan handler the first row holds only the show button.
                    if (onScan != null) {
                        add(
                            SyncPairCommand(
                                "Scan QR code",
                                canScan,
                                onClick = onScan,
                            )
                        )
                    }
                },
                actionStyle,
                filled,
            ) { command ->
                if (command.label == showLabel) showIcon() else scanIcon()
            }
            // With a code entry action the notice sits between the rows, otherwise below them
            if (onEnterCode != null) {
                SyncPairingInvitationNotice(
                    instruction,
                    textStyle,
                    modifier = Modifier.padding(vertical = noticePadding),
                )
            }
            // The image and code entry buttons take their enabled state from canScan, the same
            // flag as the scan button. "Enter code" gets no icon unless imageLabel is also "Enter
            // code".
            SyncPairingActionRow(
                buildList {
                    add(
                        SyncPairCommand(
                            imageLabel,
                            canScan,
                            onClick = onChooseImage,
                        )
                    )
                    if (onEnterCode != null) {
                        add(
                            SyncPairCommand(
                                "Enter code",
                                canScan,
                                onClick = onEnterCode,
                            )
                        )
                    }
                },
                actionStyle,
                filled,
            ) { command ->
                if (command.label == imageLabel) imageIcon()
            }
            if (onEnterCode == null) {
                SyncPairingInvitationNotice(
                    instruction,
                    textStyle,
                    modifier = Modifier.padding(vertical = noticePadding),
                )
            }
        }
    }
}
