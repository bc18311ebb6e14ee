/*
 * Builds a Compose panel that groups organizer permission actions under a heading. Two
 * side-by-side OrganizerActionCard calls pass the notification and folder callbacks and icons
 * straight through. A third call appears only when a grant callback is supplied, and two optional
 * text lines follow. The panel keeps no state: callers own every callback and string.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Default labels and the grant icon apply only when the caller omits them. textStyle is the base
 * for the heading and footer text, each overriding only the font size, while buttonStyle goes to
 * every card.
 */
@Composable
fun OrganizerAccessPanel(
    allowance: String,
    detail: String,
    onNotifications: () -> Unit,
    onFolders: () -> Unit,
    notificationIcon: @Composable () -> Unit,
    folderIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    folderLabel: String = "All files access",
    notificationLabel: String = "Move notifications",
    onGrant: (() -> Unit)? = null,
    grantIcon: @Composable () -> Unit = { Icon(Icons.Default.Folder, contentDescription = null) },
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    buttonStyle: TextStyle = MaterialTheme.typography.labelLarge
) {
    Column(modifier.fillMaxWidth()) {
        Text("Access & notifications", style = textStyle.copy(fontSize = 18.sp), modifier = Modifier.padding(vertical = 8.dp))
                // IntrinsicSize.Min height plus fillMaxHeight on both cards makes them share the
                // taller card's height, and weight(1f) splits the width evenly after the 10dp gap.
                Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each card receives its label as both title and description.
                    OrganizerActionCard(
                        title = notificationLabel,
                        description = notificationLabel,
                        icon = notificationIcon,
                        action = onNotifications,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        textStyle = buttonStyle
                    )
                    OrganizerActionCard(
                        title = folderLabel,
                        description = folderLabel,
                        icon = folderIcon,
                        action = onFolders,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        textStyle = buttonStyle
                    )
                }
                // A null onGrant drops this full-width card entirely, so no 8dp top gap is left
                // behind.
                if (onGrant != null) {
                    OrganizerActionCard(
                        title = "Grant folder access",
                        description = "Grant folder access",
                        icon = grantIcon,
                        action = onGrant,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        textStyle = buttonStyle
                    )
                }
                // Blank or whitespace-only strings skip the Text and its vertical padding, so
                // empty footers take no space.
                if (allowance.isNotBlank()) Text(allowance, style = textStyle.copy(fontSize = 13.sp), modifier = Modifier.padding(vertical = 8.dp))
                if (detail.isNotBlank()) Text(detail, style = textStyle.copy(fontSize = 12.sp), modifier = Modifier.padding(vertical = 8.dp))
    }
}
