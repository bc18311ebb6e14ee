/*
 * Builds a full-size column page from top to bottom: the header, then content stretched over the
 * remaining height, then the footer, which is empty by default.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Stacks a header, a content area taking the remaining height, and a footer. */
@Composable
fun ToolPageLayout(
    header: @Composable () -> Unit,
    content: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit = {}
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        header()
        // Content must apply this Modifier itself; its weight(1f) gives content the height left
        // after header and footer, which pushes the footer to the bottom.
        content(Modifier.fillMaxWidth().weight(1f))
        footer()
    }
}
