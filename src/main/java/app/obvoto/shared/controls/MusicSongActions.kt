/*
 * Lays out one 48dp-tall row of optional composable slots, with up to four action slots from the
 * start edge and, when any transport slot is given, previous/play/next pushed to the end. Each
 * non-null slot is centered in a fixed-size box, and null slots take no space.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 左側の操作ボタンと右側のトランスポートを同じ高さ 48dp の行に並べる.
@Composable
fun MusicSongActions(
    favorite: (@Composable () -> Unit)? = null,
    pin: (@Composable () -> Unit)? = null,
    playlist: (@Composable () -> Unit)? = null,
    settings: (@Composable () -> Unit)? = null,
    previous: (@Composable () -> Unit)? = null,
    play: (@Composable () -> Unit)? = null,
    next: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // A single non-null transport slot is enough to enable the end group and the narrower width.
    val hasTransport = previous != null || play != null || next != null
    // For example, favorite plus play gives two 40dp boxes, while favorite plus pin gives two 48dp
    // boxes.
    val itemWidth = if (hasTransport) 40.dp else 48.dp

    Row(
        modifier = modifier.fillMaxWidth().height(48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // List order fixes left-to-right order, and skipped nulls shift later slots left.
        listOf(favorite, pin, playlist, settings).forEach { action ->
            if (action != null) {
                Box(
                    modifier = Modifier.width(itemWidth).height(48.dp),
                    contentAlignment = Alignment.Center,
                    content = { action() },
                )
            }
        }

        if (hasTransport) {
            // Weight 1f absorbs all leftover width, so the transport boxes sit flush at the end
            // edge.
            Spacer(Modifier.weight(1f))
            listOf(previous, play, next).forEach { action ->
                if (action != null) {
                    Box(
                        modifier = Modifier.width(itemWidth).height(48.dp),
                        contentAlignment = Alignment.Center,
                        content = { action() },
                    )
                }
            }
        }
    }
}
