package app.obvoto.shared.controls

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Opens a sort choice; [label] names the current order when given. */
@Composable
fun MusicSortButton(
    onClick: () -> Unit,
    label: String? = null,
    description: String = "Sort songs",
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp).semantics { contentDescription = description },
    ) { Text(label?.let { "Sort · $it" } ?: "Sort", maxLines = 1) }
}
