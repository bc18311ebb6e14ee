/*
 * Composable rows of text-button commands for sync pairing screens, each built from a
 * SyncPairCommand holding label, description, tint, enabled state and click handler.
 * SyncPairCommandButton renders one command, and the list and control rows reuse it.
 * syncFolderResendCommand yields either a resend command or null, and that optional value is what
 * SyncPairControls takes as resend to add a button and widen its narrow breakpoint.
 * SyncPairedDevicesHeading maps SyncDeviceCapacity's answer to the upgrade handler, the add
 * handler or a disabled button.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.iso.gk.sync.SyncDeviceCapacity
import app.obvoto.shared.controls.SettingsToggleRow

@Composable
internal fun SyncPairCommandButton(
  command: SyncPairCommand,
  textStyle: TextStyle,
  modifier: Modifier = Modifier,
) {
  TextButton(
    onClick = command.onClick,
    modifier = modifier.heightIn(min = 48.dp).semantics { contentDescription = command.description },
    enabled = command.enabled,
    contentPadding = PaddingValues(horizontal = 8.dp),
  ) {
    // The disabled factor multiplies the colour's own alpha rather than replacing it, so a tint at
    // alpha 0.5 becomes 0.19 when disabled.
    val alpha = if (command.enabled) 1f else 0.38f
    // Without a tint the button uses the text style's colour.
    val color = command.tint ?: textStyle.color
    BasicText(command.label, style = textStyle.copy(color = color.copy(alpha = color.alpha * alpha)))
  }
}

@Composable
internal fun SyncInlinePairActions(
  commands: List<SyncPairCommand>,
  textStyle: TextStyle,
) {
  // Every button gets weight 1f, so the width is split into equal shares: three commands each take
  // a third.
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) { commands.forEach { SyncPairCommandButton(it, textStyle, Modifier.weight(1f)) } }
}

@Composable
internal fun SyncFolderPairActions(
  style: TextStyle,
  onEdit: () -> Unit,
  onRemove: () -> Unit,
  canRemove: Boolean = true,
  onCloud: (() -> Unit)? = null,
) {
  SyncInlinePairActions(
    buildList {
      add(SyncPairCommand("Edit", onClick = onEdit))
      // The cloud command is added only when a handler is passed, so the list holds two or three
      // entries with Remove always last.
      onCloud?.let { add(SyncPairCommand("Update Cloud Device", onClick = it)) }
      // Remove stays visible when canRemove is false, but disabled.
      add(SyncPairCommand("Remove", enabled = canRemove, onClick = onRemove))
    },
    style,
  )
}

/**
 * Returns a command only when a handler exists, the request was not received and status is exactly
 * "pending"; a null status or "Pending" gives null.
 */
internal fun syncFolderResendCommand(
  received: Boolean,
  status: String?,
  onResend: (() -> Unit)?,
): SyncPairCommand? = onResend
  ?.takeIf { !received && status == "pending" }
  ?.let { SyncPairCommand("Resend request", onClick = it) }

@Composable
internal fun SyncPairControls(
  mode: String,
  targetName: String,
  included: Boolean,
  enableAvailable: Boolean,
  run: SyncPairCommand,
  onEnable: (Boolean) -> Unit,
  modeStyle: TextStyle,
  commandStyle: TextStyle,
  resend: SyncPairCommand? = null,
  icon: @Composable () -> Unit,
) {
  val colors = MaterialTheme.colorScheme
  // The breakpoint rises from 240dp to 330dp when a resend button is present, so at 300dp a row
  // with resend stacks while one without stays inline.
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    // Narrow widths put the mode label and the commands on separate rows
    val separateMode = maxWidth < if (resend == null) 240.dp else 330.dp
    if (separateMode) {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
          icon()
          BasicText(mode, modifier = Modifier.weight(1f).padding(start = 12.dp, end = 8.dp), style = modeStyle)
        }
        // The second row is right-aligned and keeps the same order as the inline branch: resend,
        // run, then the toggle.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
          resend?.let { SyncPairCommandButton(it, commandStyle) }
          SyncPairCommandButton(run, commandStyle)
          // The toggle's title is empty, so its accessible name comes from accessibilityLabel,
          // which includes the target name.
          SettingsToggleRow(
            title = "",
            checked = included,
            enabled = enableAvailable,
            onChange = onEnable,
            textStyle = modeStyle,
            active = colors.primary,
            onActive = colors.onPrimary,
            inactive = colors.surfaceVariant,
            onInactive = colors.onSurfaceVariant,
            outline = colors.outline,
            minHeight = 48.dp,
            accessibilityLabel = "Enable sync for $targetName",
            compact = true,
          )
        }
      }
    } else {
      Row(verticalAlignment = Alignment.CenterVertically) {
        icon()
        BasicText(mode, modifier = Modifier.weight(1f).padding(start = 12.dp, end = 8.dp), style = modeStyle)
        resend?.let { SyncPairCommandButton(it, commandStyle) }
        SyncPairCommandButton(run, commandStyle)
        SettingsToggleRow(
          title = "",
          checked = included,
          enabled = enableAvailable,
          onChange = onEnable,
          textStyle = modeStyle,
          active = colors.primary,
          onActive = colors.onPrimary,
          inactive = colors.surfaceVariant,
          onInactive = colors.onSurfaceVariant,
          outline = colors.outline,
          minHeight = 48.dp,
          accessibilityLabel = "Enable sync for $targetName",
          compact = true,
        )
      }
    }
  }
}

@Composable
internal fun SyncPairedDevicesHeading(
  count: Int,
  limit: Int,
  textStyle: TextStyle,
  commandStyle: TextStyle,
  countStyle: TextStyle = textStyle,
  onUpgrade: () -> Unit,
  onAdd: () -> Unit,
) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      BasicText("Paired devices", modifier = Modifier.semantics { heading() }, style = textStyle)
      // Shows raw numbers, for example "3 of 5 devices".
      BasicText("$count of $limit devices", style = countStyle)
    }
    // The add button is always drawn; only the action decides what it does or whether it is
    // enabled.
    val action = SyncDeviceCapacity.addAction(count, limit)
    val addAction = when (action) {
      SyncDeviceCapacity.AddAction.PAIR -> onAdd
      SyncDeviceCapacity.AddAction.UPGRADE -> onUpgrade
      SyncDeviceCapacity.AddAction.FULL -> null
    }
    SyncPairCommandButton(
      SyncPairCommand("+ Add", enabled = addAction != null, onClick = { addAction?.invoke() }),
      commandStyle,
    )
  }
}
