/*
 * Stacks the caller-supplied header, tabs, content, actions and footer slots vertically in a
 * full-size column, in that fixed order.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun AutomationsLayout(
    header: @Composable () -> Unit,
    tabs: @Composable () -> Unit,
    content: @Composable (Modifier) -> Unit,
    actions: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit = {},
) {
    Column(modifier = modifier.fillMaxSize()) {
        header()
        tabs()
        // Weight 1f gives content the height the other slots leave, so actions and footer stay at
        // the bottom.
        content(Modifier.fillMaxWidth().weight(1f))
        actions()
        footer()
    }
}
