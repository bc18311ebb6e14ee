/*
 * Shows a full-screen warning before a file is copied or moved into a mirror destination, and lets
 * the user go ahead only after ticking an acknowledgement. The caller passes the file, the
 * destination, the policy lines and whether it is a copy, and gets back either onCancel or
 * onAccept. The acknowledgement lives in local Compose state. It gates the accept button, and
 * MirrorWarningText gives the text lines a shared style.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MirrorDestinationWarning(
    filename: String,
    destination: String,
    mirrorPolicies: List<String>,
    copy: Boolean,
    onCancel: () -> Unit,
    onAccept: () -> Unit,
) {
    // Keying remember on all four inputs resets the tick to false whenever the file, destination,
    // policies or copy flag change, so an earlier acknowledgement never carries over to a
    // different request.
    val acknowledged = remember(filename, destination, mirrorPolicies, copy) {
        mutableStateOf(false)
    }
    val operation = if (copy) "Copying" else "Moving"

    // BoxWithConstraints supplies maxHeight, the viewport height that the column below uses as its
    // minimum height.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn before fillMaxWidth caps the column at 680dp on wide screens and fills the width
        // on narrow ones. heightIn comes after verticalScroll, so the scrolled content is at least
        // one viewport tall. Short content is therefore centred vertically, and tall content
        // scrolls.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MirrorWarningText("🚨", size = 30)
                MirrorWarningText(
                    text = "Warning!",
                    size = 30,
                    weight = androidx.compose.ui.text.font.FontWeight.Bold,
                    modifier = Modifier.semantics { heading() },
                )
                MirrorWarningText("🚨", size = 30)
            }
            MirrorWarningText("This is a mirror destination", size = 22)
            MirrorWarningText(destination, size = 17)
            MirrorWarningText(
                "$operation $filename here can put it at risk. Files added only to this destination may be removed the next time it mirrors the source device. They are not uploaded to that source by this mirror.",
                size = 18,
            )
            // Policies are separated by a blank line. An empty list still renders an empty, padded
            // text.
            MirrorWarningText(mirrorPolicies.joinToString("\n\n"), size = 16)
            // The whole row is the toggle target, with a 56dp minimum height and checkbox
            // semantics. Tapping the label or the box flips the state, and accessibility services
            // see a single checkbox.
            Row(
                modifier = Modifier
                    .heightIn(min = 56.dp)
                    .toggleable(
                        value = acknowledged.value,
                        role = Role.Checkbox,
                        onValueChange = { acknowledged.value = it },
                    )
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null so the checkbox does not handle clicks itself. The click
                // goes to the row's toggleable and is not handled twice.
                Checkbox(
                    checked = acknowledged.value,
                    onCheckedChange = null,
                    colors = CheckboxDefaults.colors(
                        checkedColor = Color.White,
                        uncheckedColor = Color.White,
                        checkmarkColor = Color.Black,
                    ),
                )
                Text(
                    text = "I understand these files may be removed by mirror sync.",
                    color = Color.White,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both buttons take weight 1f, so they split the row width equally after the 12dp
                // gap.
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.weight(1f),
                    border = BorderStroke(1.dp, Color.White),
                ) {
                    Text("Cancel")
                }
                // Besides enabled, onClick checks the acknowledgement again, so onAccept runs only
                // while the box is ticked.
                Button(
                    onClick = { if (acknowledged.value) onAccept() },
                    modifier = Modifier.weight(1f),
                    enabled = acknowledged.value,
                    colors = ButtonDefaults.buttonColors(
                        disabledContainerColor = Color.White.copy(alpha = 0.12f),
                        disabledContentColor = Color.White.copy(alpha = 0.38f),
                    ),
                ) {
                    Text(
                        text = if (copy) "Accept and copy" else "Accept and move",
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Renders one centred white line of warning text at the given font size in sp, with 12dp
 * horizontal and 8dp vertical padding. The line height is the size plus 4, so size 30 gives 34sp.
 * The padding is added after any modifier the caller passes, such as the heading semantics.
 */
@Composable
private fun MirrorWarningText(
    text: String,
    size: Int,
    modifier: Modifier = Modifier,
    weight: androidx.compose.ui.text.font.FontWeight = androidx.compose.ui.text.font.FontWeight.Normal,
) {
    Text(
        text = text,
        modifier = modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = Color.White,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium.copy(
            fontSize = size.sp,
            fontWeight = weight,
            lineHeight = (size + 4).sp,
        ),
    )
}
