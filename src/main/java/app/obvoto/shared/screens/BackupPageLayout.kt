/*
 * Stacks backup page sections vertically in a fixed order: header, operation, the manual and
 * automatic pair, and then status.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun BackupPageLayout(
    manual: @Composable () -> Unit,
    automatic: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    automaticFirst: Boolean = false,
    header: @Composable () -> Unit = {},
    operation: @Composable () -> Unit = {},
    status: @Composable () -> Unit = {},
) {
    Column(modifier = modifier.fillMaxWidth()) {
        header()
        operation()
        // Only one of the two automatic calls runs, so automaticFirst swaps the pair's order
        // without ever showing automatic twice.
        if (automaticFirst) automatic()
        manual()
        if (!automaticFirst) automatic()
        status()
    }
}
