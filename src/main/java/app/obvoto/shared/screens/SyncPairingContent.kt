/*
 * Compose building blocks for pairing a new sync device: a method picker, the code, QR and NFC
 * sections, invitation cards, an invitation entry field, a confirmation dialog for a scanned
 * invitation and progress views. SyncPairingPanel chooses which method slot to compose, and the
 * caller fills those slots, usually with the section composables below. Each section builds a list
 * of SyncPairCommand values and hands it to SyncPairingActionRow, which turns each one into a
 * button. Nothing here holds state of its own: every flag arrives as a parameter and every user
 * action leaves through a callback.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import app.obvoto.shared.controls.SectionTabs
import app.obvoto.shared.gestures.adjacentTabSwipe
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.OutlinedCard
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.unit.sp

/**
 * Gives every command weight(1f), so the commands split the row width equally after spacing. For
 * example, two commands with the default 6.dp spacing each get half of (width − 6.dp). When filled
 * is true it draws Material buttons in secondary colours; otherwise SyncPairCommandButton draws
 * each command.
 */
@Composable
fun SyncPairingActionRow(
    commands: List<SyncPairCommand>,
    style: TextStyle,
    filled: Boolean = false,
    spacing: Dp = 6.dp,
    icon: (@Composable (SyncPairCommand) -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
    ) {
        // Commands appear left to right in list order, so callers control the order by how they
        // build the list.
        commands.forEach { command ->
            if (filled) {
                // The 56.dp minimum height and the 12.dp corner radius apply only to the filled
                // path. The semantics block sets the accessibility description from
                // command.description.
                Button(
                    onClick = command.onClick,
                    enabled = command.enabled,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp)
                        .semantics { contentDescription = command.description },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.secondary,
                        contentColor = colors.onSecondary,
                    ),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The slot receives the command, so one icon lambda can choose a different
                        // icon for each command. The QR section does this by comparing labels.
                        if (icon != null) icon(command)
                        // BasicText does not read the button's content colour, so the colour is
                        // set explicitly. A disabled command uses onSurface at 0.38 alpha instead
                        // of onSecondary.
                        BasicText(
                            text = command.label,
                            style = style.copy(
                                color = if (command.enabled) colors.onSecondary else colors.onSurface.copy(alpha = 0.38f),
                            ),
                        )
                    }
                }
            } else {
                // The same weight is passed to the non-filled button, so both paths share the
                // width in the same way.
                SyncPairCommandButton(command, style, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Every notice and status line in this file is drawn through this wrapper. The modifier is the
 * only way to pad or size it.
 */
@Composable
fun SyncPairingInvitationNotice(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    BasicText(
        text = text,
        modifier = modifier,
        style = style,
    )
}

// Lays out the heading, the pairing method tabs and the content
// for the method currently chosen.
@Composable
fun SyncPairingPanel(
    methods: List<SyncPairingMethod>,
    selected: SyncPairingMethod,
    visible: Boolean,
    busy: Boolean,
    onSelect: (SyncPairingMethod) -> Unit,
    heading: @Composable (String) -> Unit,
    nativeTabs: (@Composable (tabs: List<String>, selectedTab: String, onSelect: (String) -> Unit) -> Unit)? = null,
    beforeActions: @Composable () -> Unit = {},
    code: @Composable () -> Unit,
    qr: @Composable (Boolean) -> Unit,
    nfc: @Composable () -> Unit = {},
    keepQrInvitationVisible: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // An unavailable selection falls back to the code method.
    val method = selected.takeIf { it in methods } ?: SyncPairingMethod.CODE
    // Ignore no-op or unavailable taps, and any tap while busy.
    val selectTab = remember(busy, method, methods, onSelect) {
        { next: SyncPairingMethod ->
            if (!busy && next != method && next in methods) {
                onSelect(next)
            }
        }
    }
    // Wraps selectTab in a state holder that always carries the latest guard. The label and index
    // handlers remembered below can then stay the same across changes to busy or method, yet still
    // apply the current busy and method checks.
    val selection = rememberUpdatedState(selectTab)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When visible is false, the heading and tabs are skipped, but beforeActions still runs
        // and the QR slot may still appear.
        if (visible) {
            heading("Pair a new device")

            // The tab strip appears only when there is a choice. With a single method, only that
            // method's content shows.
            if (methods.size > 1) {
                // Tabs are matched by label, so labels need to be distinct. With duplicate labels,
                // find returns the first matching method.
                val labels = methods.map { it.label }
                val selectLabel = remember(methods, selection) {
                    { label: String ->
                        val match = methods.find { it.label == label }
                        // A label that matches no method is ignored. A match still goes through
                        // the busy, same-method and availability checks in selectTab.
                        if (match != null) selection.value(match)
                    }
                }
                // A caller-supplied tab composable replaces SectionTabs. It receives the same
                // labels, the current label and the same guarded handler.
                if (nativeTabs != null) {
                    nativeTabs(labels, method.label, selectLabel)
                } else {
                    // Gives the position of the shown method for the swipe modifier. For example,
                    // methods [CODE, QR] with QR shown gives index 1 and count 2.
                    val selectedIndex = methods.indexOf(method)
                    // Turns a swiped-to index back into a method and sends it through the same
                    // guarded selection as a tap.
                    val selectIndex = remember(selection, methods) {
                        { index: Int -> selection.value(methods[index]) }
                    }
                    SectionTabs(
                        labels = labels,
                        selected = method.label,
                        onSelect = selectLabel,
                        modifier = Modifier.adjacentTabSwipe(
                            index = selectedIndex,
                            count = methods.size,
                            onSelect = selectIndex,
                        ),
                    )
                }
            }
        }
        // Runs whether or not the panel is visible, and always before the method content.
        beforeActions()
        // Only the slot for the method in effect is composed, so the other methods' content does
        // not take part in composition.
        when (method) {
            SyncPairingMethod.CODE -> {
                if (visible) code()
            }
            SyncPairingMethod.QR -> {
                // Passes visible through so the QR slot can tell full display from invitation-only
                // display. For example, visible false with keepQrInvitationVisible true calls
                // qr(false), while visible false without it composes nothing.
                if (visible || keepQrInvitationVisible) qr(visible)
            }
            SyncPairingMethod.NFC -> {
                if (visible) nfc()
            }
        }
    }
}

/**
 * Lays out, in order: the code instructions, a row with Create and Enter code, and an invitation
 * slot. Create is disabled while creating is true, and Enter code follows canEnter.
 */
@Composable
fun SyncPairingCodeSection(
    createLabel: String,
    textStyle: TextStyle,
    actionStyle: TextStyle,
    creating: Boolean,
    canEnter: Boolean,
    onCreate: () -> Unit,
    onEnter: () -> Unit,
    filled: Boolean = false,
    noticePadding: Dp = 0.dp,
    invitation: @Composable () -> Unit = {},
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SyncPairingInvitationNotice(
            text = "Create a code on the Cloud device and enter it on the other device. Compare the verification codes, then tap Accept on the device that created the invitation.",
            style = textStyle,
            modifier = Modifier.padding(vertical = noticePadding),
        )
        // No icon is passed, so these commands show text only, spaced by the default 6.dp.
        SyncPairingActionRow(
            listOf(
                SyncPairCommand(createLabel, enabled = !creating, onClick = onCreate),
                SyncPairCommand("Enter code", enabled = canEnter, onClick = onEnter),
            ),
            actionStyle,
            filled,
        )
        // The invitation slot sits below the buttons, so a newly created code appears under the
        // action that made it.
        invitation()
    }
}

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
    // The invitation slot comes first and does not depend on showActions. A shown QR invitation
    // can therefore stay on screen with all buttons hidden.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        invitation()
        if (showActions) {
            val instruction =
                "Show the code on the Node and scan it on the Cloud device. " +
                    "Compare the verification code on both devices before accepting."
            // The first row always has the show command and adds scan only when onScan is given,
            // so it holds one or two equal-width buttons. The icon lambda gives showIcon to the
            // command whose label equals showLabel and scanIcon to any other command.
            SyncPairingActionRow(
                buildList {
                    add(
                        SyncPairCommand(
                            showLabel,
                            canShow,
                            onClick = onShow,
                        )
                    )
                    // A null onScan removes the scan button entirely, rather than disabling it, so
                    // the show button takes the full width.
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
                // With a code entry action present, the instruction sits between the two rows,
                // separating the show/scan actions from the image/code actions.
                SyncPairingInvitationNotice(
                    instruction,
                    textStyle,
                    modifier = Modifier.padding(vertical = noticePadding),
                )
            }
            // Both commands in this row use canScan as their enabled flag, the same flag as the
            // scan button. The icon lambda draws an icon only for the image command, so Enter code
            // shows text only.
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
            // This mirrors the check above, so the instruction is shown exactly once: between the
            // rows when onEnterCode is set, and below them otherwise.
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

// NFC pairing controls: the current status, the invite and settings commands, and a how-to notice.
@Composable
fun SyncNfcPairingActions(
    status: String,
    supported: Boolean,
    bodyStyle: TextStyle,
    controlStyle: TextStyle,
    onInvite: () -> Unit,
    onSettings: () -> Unit,
) {
    // Both NFC commands follow the single supported flag, so on an unsupported device the invite
    // and settings buttons are both disabled.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The status line uses the control style, not the body style, and has 12.dp padding on
        // every side.
        SyncPairingInvitationNotice(status, controlStyle, Modifier.padding(12.dp))
        // The positional arguments set filled to true and spacing to 0.dp, so the two filled
        // buttons touch.
        SyncPairingActionRow(
            listOf(
                SyncPairCommand("Cloud", supported, onClick = onInvite),
                SyncPairCommand("NFC settings", supported, onClick = onSettings),
            ),
            controlStyle,
            true,
            0.dp,
        )
        // The how-to text uses bodyStyle, with more horizontal than vertical padding.
        SyncPairingInvitationNotice(
            "Open NFC on both phones. Choose Cloud on just one phone; the other automatically receives. Both people must press Accept after comparing the same code. NFC shares only the invitation, not files.",
            bodyStyle,
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}

/**
 * Shows a message with a full-width pair button below it. The button's minimum height and its
 * colours are set by buttonHeight and useSecondary.
 */
@Composable
fun SyncFoldersEmptyState(
    text: String,
    style: TextStyle,
    onPair: () -> Unit,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
    spacing: Dp = 10.dp,
    buttonHeight: Dp = 48.dp,
    buttonStyle: TextStyle = TextStyle.Default,
    useSecondary: Boolean = false,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // textModifier reaches only the message text. modifier reaches the surrounding column,
        // which is always full width.
        BasicText(text, textModifier, style)
        Button(
            onClick = onPair,
            modifier = Modifier.fillMaxWidth().heightIn(min = buttonHeight),
            shape = RoundedCornerShape(12.dp),
            colors =
                if (useSecondary) {
                    // With useSecondary, the button takes the secondary colours used by the filled
                    // action rows.
                    ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.secondary,
                        contentColor = MaterialTheme.colorScheme.onSecondary,
                    )
                } else {
                    // Without useSecondary, the button uses the theme's default button colours.
                    ButtonDefaults.buttonColors()
                },
        ) {
            // Unspecified color lets the button's content color apply.
            Text("Pair a device", style = buttonStyle.copy(color = Color.Unspecified))
        }
    }
}

/**
 * Shows an invitation code in an outlined card, then full-width Copy and Share buttons, then a
 * notice. All the text uses the one style passed in.
 */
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
                // Keeps the typography's label size but takes its colour from style, so the
                // caption matches the code beneath it.
                BasicText(
                    "Pairing invitation",
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = style.color,
                    ),
                )
                // The selection container lets the user select and copy the code by hand, in
                // addition to the Copy button.
                SelectionContainer { BasicText(code, style = style) }
            }
        }
        // Copy and Share are in separate single-command rows, so they stack as two full-width
        // buttons rather than sharing a line.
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
        // The notice sits below both actions and uses the same style as the code.
        SyncPairingInvitationNotice(notice, style)
    }
}

/**
 * Shows a QR invitation card: a title, the QR image when there is a bitmap, the expiry text, then
 * Copy, Share and Done. With a null bitmap, the title, expiry and buttons still appear.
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
    // Only the title and expiry are centred. The buttons receive the style without the centred
    // alignment.
    val textStyle = style.copy(textAlign = TextAlign.Center)
    OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp), RoundedCornerShape(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BasicText("Pairing QR code", style = textStyle)
            if (bitmap != null) {
                SelectionContainer {
                    // The image is drawn at a fixed 256.dp, and the test tag lets UI tests find
                    // it.
                    Image(bitmap, "Pairing QR code", modifier = Modifier.size(256.dp).testTag("pair-qr-image"))
                }
            }
            BasicText(expiry, style = textStyle)
            // Three single-command rows stack the actions as full-width buttons in the order Copy,
            // Share, Done.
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
    // Everything in this card is centred horizontally inside 16.dp padding.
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

        // Modifier order matters here. The white rounded background is drawn first, the click and
        // semantics cover the whole padded area, and the 12.dp padding then surrounds a 200.dp
        // image, so the tappable white tile is 224.dp. The image's own description is null because
        // the semantics modifier supplies the description.
        if (qrBitmap != null) {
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
        // Sharing needs an image, so this button is disabled when qrBitmap is null. Tapping the
        // image calls the same onShareQr.
        SyncPairingActionRow(
            listOf(
                SyncPairCommand("Share QR code", qrBitmap != null, onClick = onShareQr)
            ),
            style,
            true
        )
        // Copy and Done share one row, so each takes half the width.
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

/**
 * Masking uses the password transformation by default. The password keyboard and disabled
 * autocorrect apply whether or not masking is on. maxLines is fixed at 6, so the caller's minLines
 * must be between 1 and 6 for the text field to accept it.
 */
@Composable
fun SyncInvitationEntry(
    value: String,
    onValue: (String) -> Unit,
    style: TextStyle,
    label: String = "Pairing invitation",
    masked: Boolean = true,
    minLines: Int = 1
) {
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
    // Back presses and taps outside the dialog are ignored while connecting unless cancelling is
    // allowed. For example, connecting true with canCancelConnecting false leaves the dialog open.
    val dismiss = remember(connecting, canCancelConnecting, onDismiss) {
        { if (!connecting || canCancelConnecting) onDismiss() }
    }
    // The Cancel button calls onDismiss directly, but its enabled state uses the same condition as
    // the dismiss lambda, so both routes behave alike.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            syncScannedInvitationConnectButton(connecting, onConnect)
        },
        dismissButton = {
            syncScannedInvitationDismissButton(connecting, canCancelConnecting, onDismiss)
        },
        title = { BasicText("Pair with this device?") },
        text = {
            syncScannedInvitationDialogContent(deviceId, name, connecting, progressMessage, error)
        }
    )
}

// Body of the scanned-invitation dialog: the device to connect to, progress while connecting and any error.
@Composable
internal fun syncScannedInvitationDialogContent(
    deviceId: String,
    name: String,
    connecting: Boolean,
    progressMessage: String?,
    error: String?,
) {
    // Reads the dialog's text style here because the confirmation below draws with BasicText,
    // which does not pick up the dialog's content colour on its own.
    val style = LocalTextStyle.current
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The copy passes the dialog's current content colour on explicitly. The device ID is the
        // only identity line shown.
        SyncPairingConfirmation(
            identities = listOf("Device ID: $deviceId"),
            instructions = "Connect to $name?",
            style = style.copy(color = LocalContentColor.current),
        )
        // Progress text appears only while connecting. Passing a null progressMessage hides it
        // even then.
        if (connecting && progressMessage != null) {
            Text(progressMessage)
        }
        // Any error is shown in the theme's error colour, whether or not a connection is in
        // progress.
        error?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Composable
internal fun syncScannedInvitationConnectButton(
    connecting: Boolean,
    onConnect: () -> Unit,
) {
    // Connect is disabled during a connection, so repeated taps cannot call onConnect again until
    // connecting turns false.
    TextButton(
        onClick = onConnect,
        enabled = !connecting,
    ) {
        Text(if (connecting) "Connecting…" else "Connect")
    }
}

@Composable
internal fun syncScannedInvitationDismissButton(
    connecting: Boolean,
    canCancelConnecting: Boolean,
    onDismiss: () -> Unit,
) {
    // Cancel stays enabled during a connection only if canCancelConnecting is true.
    TextButton(
        onClick = onDismiss,
        enabled = !connecting || canCancelConnecting,
    ) {
        Text("Cancel")
    }
}

// Shows identities and instructions, then an optional selectable code with its status and copy/close actions.
@Composable
fun SyncPairingConfirmation(
    identities: List<String>,
    instructions: String,
    style: TextStyle,
    code: String? = null,
    copyCode: (() -> Unit)? = null,
    closeCode: (() -> Unit)? = null,
    codeStatus: String? = null,
) {
    // Identity lines come first, one per list entry in list order, followed by the instruction
    // line.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        identities.forEach { identity ->
            BasicText(identity, style = style)
        }
        BasicText(instructions, style = style)
        // Without a code, only the identities and instructions appear. The status and the actions
        // below are then skipped even if they are supplied.
        if (code != null) {
            SelectionContainer {
                BasicText(code, style = style)
            }
            // The status line sits directly under the code and appears only when both are present.
            if (codeStatus != null) {
                BasicText(codeStatus, style = style)
            }
            // The action row needs copyCode. A closeCode given alone draws nothing, because Close
            // is added only inside this branch.
            if (copyCode != null) {
                val dialogActions = buildList {
                    add(
                        SyncPairCommand(
                            "Copy",
                            onClick = copyCode,
                        ),
                    )
                    // Close gets a longer accessibility description than its visible label.
                    if (closeCode != null) {
                        add(
                            SyncPairCommand(
                                "Close code",
                                description = "Close confirmation code",
                                onClick = closeCode,
                            ),
                        )
                    }
                }
                // Not filled, so each command goes through SyncPairCommandButton, with the label
                // tinted in the theme's primary colour.
                SyncPairingActionRow(
                    commands = dialogActions,
                    style = style.copy(color = MaterialTheme.colorScheme.primary),
                )
            }
        }
    }
}

// This file shows part of the sync pairing screens. It holds the helper that draws
// the large pairing code in the confirmation view, and the progress view shown
// while a pairing connection is being made.

@Composable
internal fun SyncPairingConfirmationCode(code: String, style: TextStyle) {
    // Draws the code at 32.sp with a 40.sp line height, centred across the full width with 8.dp
    // above and below. Other style attributes pass through unchanged.
    BasicText(
        text = code,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        style =
            style.copy(
                fontSize = 32.sp,
                textAlign = TextAlign.Center,
                lineHeight = 40.sp,
            ),
    )
}

@Composable
fun SyncPairingConnectionProgress(
    message: String,
    working: Boolean,
    style: TextStyle,
) {
    // The spinner and the message are centred in a 12.dp-spaced column, and the message stretches
    // to the full width.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 36.dp spinner appears only while working is true. The message is shown in either
        // case, so it can also report a finished or failed attempt.
        if (working) {
            CircularProgressIndicator(modifier = Modifier.size(36.dp))
        }
        BasicText(
            text = message,
            modifier = Modifier.fillMaxWidth(),
            style = style,
        )
    }
}
