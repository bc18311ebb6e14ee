/*
 * Arranges the empty-folders screen as a full-size, top-aligned column: header and footer take
 * their natural height, and the content slot receives a weighted modifier so it fills the vertical
 * space left between them.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Shared vertical structure: header, weighted content, footer. */
@Composable
fun EmptyFoldersLayout(
    header: @Composable () -> Unit,
    content: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit = {},
) {
    Column(
        modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        header()
        // The weight only works if content applies this modifier to its root. The column measures
        // the weighted child after header and footer, so it gets whatever height remains.
        content(Modifier.fillMaxWidth().weight(1f))
        footer()
    }
}
