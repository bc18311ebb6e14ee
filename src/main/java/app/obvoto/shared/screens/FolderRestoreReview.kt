/*
 * Renders a full-width confirmation layout: a header with a close action, an explanatory
 * paragraph, then stacked accept and cancel buttons. The caller supplies all text, icon and
 * callbacks, and the composable keeps no state of its own. onAccept fires only from the filled
 * button, while onDismiss is shared by the header's close action and the outlined button, so both
 * ways out behave the same.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader

@Composable
fun FolderRestoreReview(
    title: String,
    explanation: String,
    acceptLabel: String,
    cancelLabel: String,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
    closeIcon: @Composable () -> Unit,
    titleStyle: TextStyle = MaterialTheme.typography.headlineSmall,
    buttonShape: Shape = MaterialTheme.shapes.large
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The close action's label is fixed text here, unlike the other strings, which come from
        // parameters.
        ScreenHeader(title = title, titleStyle = titleStyle, trailing = {
            HeaderAction(
                label = "Close",
                icon = closeIcon,
                onClick = onDismiss
            )
        })
        // Padding of 12 dp above and 16 dp below separates the paragraph from the header and the
        // button stack.
        Text(
            explanation,
            modifier = Modifier.padding(top = 12.dp, bottom = 16.dp),
            style = MaterialTheme.typography.bodyLarge
        )
        Button(
            onClick = onAccept,
            modifier = Modifier.fillMaxWidth(),
            shape = buttonShape
        ) { Text(acceptLabel) }
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            shape = buttonShape
        ) { Text(cancelLabel) }
    }
}
