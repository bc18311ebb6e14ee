/*
 * Lays out one full-width header row: a leading slot, a title area taking all leftover width, then
 * an optional trailing slot that defaults to nothing.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ViewerHeader(
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    titleStart: Dp = 0.dp,
    titleTop: Dp = 0.dp,
    titleEnd: Dp = 0.dp,
    leading: @Composable () -> Unit,
    title: @Composable () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = verticalAlignment,
    ) {
        leading()
        // Weight 1f hands the title box all the width the two side slots leave, pushing trailing
        // to the end edge even for a short title; the padding comes out of that share and the
        // title sits top-start within it.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(
                    start = titleStart,
                    top = titleTop,
                    end = titleEnd,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            title()
        }
        trailing()
    }
}
